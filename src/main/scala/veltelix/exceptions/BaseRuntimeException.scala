/*
 * Unchecked exception base whose one-argument constructor leaves the cause null.
 */
package veltelix.exceptions

class BaseRuntimeException(message: String, cause: Throwable)
  extends RuntimeException(message, cause) {
  def this(message: String) = {
    this(message, null)
  }
}
