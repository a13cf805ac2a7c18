package veltelix.security.ds

import veltelix.util.State

/**
 * Состояния операций при подписании и проверке электронной цифровой подписи (ЭЦП).
 */
object DSState extends State {
  lazy val OK = State.OK
  lazy val INTERNAL_ERROR = State.INTERNAL_ERROR
  lazy val DS_INVALID = State.newValue(101,
    "Сообщение не прошло проверку ЭЦП.")
  lazy val DS_NOT_FOUND = State.newValue(102, "ЭЦП не найдена.")
  lazy val DS_KEY_NOT_FOUND = State.newValue(103,
    "В ЭЦП отсутствует информация об открытом ключе.")
}
