package veltelix.security.cert
import java.security.cert.{CertificateFactory, X509Certificate}

import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.x509.{CertificatePolicies, Extension}

/**
 * The helper is bound to the SunJSSE provider name given to CertHelper.
 */
object JSSECertHelper extends CertHelper("SunJSSE") {
  // SunJSSE serves the PKCS12 key store but no X.509 factory, so certificates and CRLs use the JDK default.
  override protected lazy val x509Factory: CertificateFactory = CertificateFactory.getInstance("X.509")

  override def init(): Unit = {
  }

  override def getPolicies(cert: X509Certificate, policiesPattern: Seq[String]): Seq[String] = {
    val extension = cert.getExtensionValue(Extension.certificatePolicies.getId)
    if (extension == null) Seq.empty
    else {
      val ids = CertificatePolicies.getInstance(ASN1OctetString.getInstance(extension).getOctets)
        .getPolicyInformation.toSeq.map(_.getPolicyIdentifier.getId)
      if (policiesPattern == null) ids else ids.filter(policiesPattern.contains)
    }
  }
}
