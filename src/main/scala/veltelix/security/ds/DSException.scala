/*
 * Runtime exception for digital-signature failures; the extra constructors fill in an empty
 * message or a null cause.
 */
package veltelix.security.ds

import veltelix.exceptions.BaseRuntimeException
import veltelix.util.StringHelper

class DSException(message: String, cause: Throwable)
  extends BaseRuntimeException(message, cause) {
  def this(cause: Throwable) = {
    this(StringHelper.EMPTY, cause)
  }

  def this(message: String) = {
    this(message, null)
  }
}
