/*
 * Defines the status values for certificate checks: it reuses the shared OK and INTERNAL_ERROR
 * values and adds codes 111 to 118, each with a Russian message.
 */
package veltelix.security.cert

import veltelix.util._

object CertState extends State {
  /**
   * Aliases the shared State values, so callers can get both success and generic failure from
   * CertState.
   */
  lazy val OK: State.Type = State.OK
  lazy val INTERNAL_ERROR: State.Type = State.INTERNAL_ERROR

  /**
   * Being lazy, each value is created by State.newValue only on its first read.
   */
  lazy val CERT_INVALID: State.Type = State.newValue(111, "Сертификат не прошел проверку: истек срок годности.")
  lazy val CERT_REVOKED: State.Type = State.newValue(112, "Сертификат отозван.")
  lazy val ROOT_CERT_INVALID: State.Type = State.newValue(113, "Корневой сертификат не прошел проверку: истек срок годности.")
  lazy val ROOT_CERT_NOT_FOUND: State.Type = State.newValue(114, "Не найден корневой сертификат.")
  lazy val ROOT_CERT_PUBLIC_KEY_INVALID: State.Type = State.newValue(115, "Клиентский сертификат не принадлежит корневому.")
  lazy val CERT_NOT_FOUND: State.Type = State.newValue(116, "Не найден сертификат клиента сервиса.")
  lazy val CERT_POLICIES_NOT_FOUND: State.Type = State.newValue(117, "В сертификате не найдено расширение для политик безопасности.")
  lazy val CHECK_POLICIES_FAILED: State.Type = State.newValue(118, "В сертификате не найдена политика безопасности.")
}
