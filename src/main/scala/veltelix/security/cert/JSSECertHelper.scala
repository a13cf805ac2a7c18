package veltelix.security.cert
import java.security.cert.X509Certificate

/**
 * The helper is bound to the SunJSSE provider name given to CertHelper.
 */
object JSSECertHelper extends CertHelper("SunJSSE") {
  override def init(): Unit = {
  }

  override def getPolicies(cert: X509Certificate, policiesPattern: Seq[String]): Seq[String] = {
    ???
  }
}
