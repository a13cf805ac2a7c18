/*
 * Test fixtures for a small PKI: RSA key pairs and X.509 v3 certificates built with Bouncy Castle.
 * A lazily created self-signed root signs a lazily created user certificate. Tests import these
 * members to make valid, expired, foreign-root or policy-bearing certificates on demand.
 */
package veltelix.security

import java.math.BigInteger
import java.security.cert.X509Certificate
import java.security.{KeyPair, KeyPairGenerator}
import java.util.Date
import java.util.concurrent.atomic.AtomicLong

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.{CertificatePolicies, Extension, PolicyInformation}
import org.bouncycastle.cert.jcajce.{JcaX509CertificateConverter, JcaX509v3CertificateBuilder}
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Keys and certificates made by the tests themselves.
 */
object TestPki {
  /**
   * Milliseconds in a day, held as a Long so that multiplying it by a day offset cannot overflow
   * Int.
   */
  private val Day = 24L * 60 * 60 * 1000
  /**
   * Gives each certificate a distinct serial within a run, starting at 1; the CRL test needs
   * serials that differ.
   */
  private val serials = new AtomicLong

  def keyPair(): KeyPair = {
    val generator = KeyPairGenerator.getInstance("RSA")
    generator.initialize(2048)
    generator.generateKeyPair()
  }

  /** A certificate valid from fromDays to toDays around now, signed by the issuer's key. */
  def cert(subject: String, keys: KeyPair, issuer: String, issuerKeys: KeyPair,
           fromDays: Int = -1, toDays: Int = 30, policies: Seq[String] = Nil): X509Certificate = {
    val now = System.currentTimeMillis
    // With the defaults, fromDays -1 and toDays 30, the certificate is valid from a day ago to
    // thirty days ahead.
    val builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serials.incrementAndGet),
      new Date(now + fromDays * Day), new Date(now + toDays * Day), new X500Name(subject), keys.getPublic)
    // The non-critical policies extension is added only when OIDs are given, and each string must
    // be a dotted OID.
    if (policies.nonEmpty) builder.addExtension(Extension.certificatePolicies, false,
      new CertificatePolicies(policies.map(p => new PolicyInformation(new ASN1ObjectIdentifier(p))).toArray))
    val signer = new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate)
    new JcaX509CertificateConverter().getCertificate(builder.build(signer))
  }

  lazy val rootKeys: KeyPair = keyPair()
  /**
   * Self-signed, since subject and issuer share both the name and the key pair.
   */
  lazy val root: X509Certificate = cert("CN=Root", rootKeys, "CN=Root", rootKeys)
  lazy val userKeys: KeyPair = keyPair()
  lazy val user: X509Certificate = cert("CN=User,O=Veltelix", userKeys, "CN=Root", rootKeys)
}
