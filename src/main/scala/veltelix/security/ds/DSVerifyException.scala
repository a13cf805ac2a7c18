/*
 * Verification subtype of DSException, built the same way with an empty message or a null cause.
 */
package veltelix.security.ds

import veltelix.util.StringHelper

class DSVerifyException(message: String, cause: Throwable)
  extends DSException(message, cause) {
  def this(cause: Throwable) = {
    this(StringHelper.EMPTY, cause)
  }

  def this(message: String) = {
    this(message, null)
  }
}
