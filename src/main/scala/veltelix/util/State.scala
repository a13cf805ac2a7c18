package veltelix.util

/**
 * Base of the state sets (CertState, DSState); their values come from State.newValue.
 */
trait State

object State extends Enumeration {
  type Type = Value

  lazy val OK: Type = newValue(0, "OK")
  lazy val INTERNAL_ERROR: Type = newValue(1, "Внутренняя ошибка.")

  /**
   * A state shows its code as id and its description as toString; a code taken twice fails.
   */
  def newValue(code: Int, description: String): Type = synchronized {
    Value(code, description)
  }
}
