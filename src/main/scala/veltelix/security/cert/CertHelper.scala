/*
 * Loads keys, certificates and CRLs through a JCA provider chosen by name, and checks a
 * certificate against a root certificate, a CRL, policies and a caller's check. verifyCert runs
 * its checks in a fixed order on one OpResult, and each check runs only while the state is still
 * OK, so the result records the first failure. Subclasses must supply init and getPolicies, and
 * checkPolicies compares that policy list with the requested one. The DN helpers compare
 * distinguished names as unordered sets of RDNs.
 */
package veltelix.security.cert

import java.io.{ByteArrayInputStream, FileInputStream}
import java.security.cert.{CRL, CertificateFactory, X509CRL, X509Certificate}
import java.security.{GeneralSecurityException, KeyStore, PrivateKey}
import java.util.{Base64, UUID}
import javax.naming.ldap.LdapName

import org.slf4j.LoggerFactory
import veltelix._
import veltelix.collections.CollectionHelper
import veltelix.exceptions.ExHelper
import veltelix.io.PathHelper
import veltelix.util.{Assert, OpResult, State, StringHelper}

/**
 * providerName is passed to every getInstance call here, so the certificate factory and the PKCS12
 * keystore both come from that one provider.
 */
abstract class CertHelper protected(val providerName: String) {

  /**
   * Lazy, so the factory is only created on first use, and an unknown provider name fails there
   * rather than in the constructor.
   */
  protected lazy val x509Factory: CertificateFactory = CertificateFactory.getInstance("X.509", providerName)
  protected lazy val logger = LoggerFactory.getLogger(this.getClass)

  // Абстрактные методы
  // --------------------------------------------------------------------------

  def init(): Unit

  // Методы экземпляра
  // --------------------------------------------------------------------------

  protected def trace(message: => String): Unit = {
    // message is by-name, so the string is only built when trace logging is enabled.
    if (logger.isTraceEnabled()) logger.trace(message)
  }

  /**
   * Only the first alias in the store is read, and the same password unlocks both the store and
   * that alias's key; a store with no aliases gives None.
   */
  def loadPkcs12FromFile(fileName: String, password: String): Option[(PrivateKey, X509Certificate)] = {

    val ks = KeyStore.getInstance("PKCS12", providerName)
    new FileInputStream(fileName) using { in => ks.load(in, password.toCharArray) }

    val aliases = ks.aliases()
    if (aliases.hasMoreElements) {
      val alias = aliases.nextElement()
      val key = ks.getKey(alias, password.toCharArray).asInstanceOf[PrivateKey]
      val cert = ks.getCertificate(alias).asInstanceOf[X509Certificate]
      Some((key, cert))
    } else {
      None
    }
  }

  def loadCertFromFile(fileName: String): X509Certificate = {
    val buf = PathHelper.readAllBytes(fileName)
    x509Factory.generateCertificate(new ByteArrayInputStream(buf)).asInstanceOf[X509Certificate]
  }

  /**
   * PEM input is detected by its first line, and anything else is taken as Base64 text that is
   * decoded into DER before parsing.
   */
  def loadCrlFromFile(fileName: String): X509CRL = {
    var crlData = PathHelper.readAllBytes(fileName)
    // Без PEM-заголовка данные считаются закодированными в Base64
    val isBase64 = new java.io.BufferedReader(new java.io.InputStreamReader(new ByteArrayInputStream(crlData))) using { r =>
      val firstLine = r.readLine()
      !firstLine.startsWith("-----BEGIN X509 CRL-----")
    }
    if (isBase64) crlData = Base64.getDecoder.decode(crlData)
    x509Factory.generateCRL(new ByteArrayInputStream(crlData)).asInstanceOf[X509CRL]
  }

  /**
   * Checks run in this order: presence, certificate validity, root validity, signature by the
   * root's public key, CRL, policies, verifyHandler. Null crl, empty policies or a null
   * verifyHandler skip that step.
   */
  def verifyCert(
                  cert: X509Certificate,
                  rootCert: X509Certificate,
                  crl: CRL = null,
                  policies: Seq[String] = null,
                  verifyHandler: (X509Certificate) => OpResult[State.Type, String] = null,
                  checkRootCertValidity: Boolean = true,
                  checkCertRootCert: Boolean = true
                ): OpResult[State.Type, String] = {

    // Starts as OK with an empty message, and each later stage checks the state first, so one
    // failure stops all remaining stages.
    val result = new OpResult[State.Type, String](CertState.OK, StringHelper.EMPTY)

    // A random id ties together the trace lines of one call when calls run at the same time.
    val traceId = UUID.randomUUID().toString
    trace(s"verifyCert($traceId) Вход в метод.")

    // A null rootCert is accepted only when both checkRootCertValidity and checkCertRootCert are
    // false.
    if (cert == null) {
      result.state = CertState.CERT_NOT_FOUND
    } else if (rootCert == null && (checkRootCertValidity || checkCertRootCert)) {
      result.state = CertState.ROOT_CERT_NOT_FOUND
    }

    // Проверка валидности сертификата
    if (result.state == CertState.OK) {
      trace(s"verifyCert($traceId) Перед проверкой валидности.")
      try
        cert.checkValidity()
      catch {
        case ex: java.security.cert.CertificateException =>
          result.update(CertState.CERT_INVALID, ExHelper.getMessage(ex))
      }
      trace(s"verifyCert($traceId) После проверки валидности.")
    }

    // Проверка валидности корневого сертификата
    if (result.state == CertState.OK && checkRootCertValidity) {
      trace(s"verifyCert($traceId) Перед проверкой валидности корневого.")
      try
        rootCert.checkValidity()
      catch {
        case ex: java.security.cert.CertificateException =>
          result.update(CertState.ROOT_CERT_INVALID, ExHelper.getMessage(ex))
      }
      trace(s"verifyCert($traceId) После проверки валидности корневого.")
    }

    // Проверка принадлежности текущего корневому
    if (result.state == CertState.OK && checkCertRootCert) {
      trace(s"verifyCert($traceId) Перед проверкой принадлежности корневому.")
      try
        cert.verify(rootCert.getPublicKey)
      catch {
        case ex: GeneralSecurityException =>
          result.update(CertState.ROOT_CERT_PUBLIC_KEY_INVALID, ExHelper.getMessage(ex))
      }
      trace(s"verifyCert($traceId) После проверки принадлежности корневому.")
    }

    // Проверка вхождения в список отозванных
    if (result.state == CertState.OK && crl != null) {
      trace(s"verifyCert($traceId) Перед проверкой в списке отозванных.")
      // A revoked certificate sets CERT_REVOKED with an empty message.
      if (crl.isRevoked(cert)) result.update(CertState.CERT_REVOKED, StringHelper.EMPTY)
      trace(s"verifyCert($traceId) После проверки в списке отозванных.")
    }

    // Проверка политик
    if (result.state == CertState.OK && CollectionHelper.nonEmpty(policies))
      result.update(checkPolicies(cert, policies))

    // Проверка с помощью пользовательского обработчика
    if (result.state == CertState.OK && verifyHandler != null) {
      trace(s"verifyCert($traceId) Перед verifyHandler.")
      // The handler's OpResult replaces the state and message, so it can still fail a certificate
      // that passed every built-in check.
      result.update(verifyHandler(cert))
      trace(s"verifyCert($traceId) После verifyHandler.")
    }

    trace(s"verifyCert($traceId) Выход из метода.")
    result
  }

  /**
   * getPolicies is asked for the certificate's policies that match the requested ones. Requesting
   * two policies and getting one back gives CHECK_POLICIES_FAILED, and getting none back gives
   * CERT_POLICIES_NOT_FOUND.
   */
  def checkPolicies(cert: X509Certificate, policies: Seq[String]): OpResult[State.Type, String] = {
    Assert.notEmpty(policies, "policies")

    val result = new OpResult[State.Type, String](CertState.OK, StringHelper.EMPTY)
    val certPolicies = getPolicies(cert, policies)
    if (CollectionHelper.isEmpty(certPolicies)) {
      result.state = CertState.CERT_POLICIES_NOT_FOUND
    } else if (certPolicies.length != policies.length) result.state = CertState.CHECK_POLICIES_FAILED
    result
  }

  def getPolicies(cert: X509Certificate, policiesPattern: Seq[String] = null): Seq[String]

  /**
   * Semicolons become commas and edge commas are removed before parsing. Then "CN=a" is in
   * "O=b;CN=a" because every RDN of what is found among where's RDNs, in any order.
   */
  def containsDn(what: String, where: String): Boolean = {

    val preparedWhat = what.replace(';', ',').stripSuffix(",").stripPrefix(",").trim
    val preparedWhere = where.replace(';', ',').stripSuffix(",").stripPrefix(",").trim

    val whatName = new LdapName(preparedWhat)
    val whereName = new LdapName(preparedWhere)

    whereName.getRdns.containsAll(whatName.getRdns)
  }

  def equalsDn(dn1: String, dn2: String): Boolean = {

    val prepared1 = dn1.replace(';', ',').stripSuffix(",").stripPrefix(",").trim
    val prepared2 = dn2.replace(';', ',').stripSuffix(",").stripPrefix(",").trim

    val n1 = new LdapName(prepared1).getRdns
    val n2 = new LdapName(prepared2).getRdns

    // The size check stops a subset from counting as equal, so "CN=a" does not equal "CN=a,O=b",
    // while "CN=a,O=b" equals "O=b;CN=a".
    n1.size() == n2.size() && n1.containsAll(n2)
  }
}
