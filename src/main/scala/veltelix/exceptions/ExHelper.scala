/*
 * Returns a throwable's own message, which is null when it has none.
 */
package veltelix.exceptions

object ExHelper {
  def getMessage(ex: Throwable): String = ex.getMessage
}
