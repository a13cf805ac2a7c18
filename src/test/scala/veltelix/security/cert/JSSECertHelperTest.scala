/*
 * JUnit tests that pin down JSSECertHelper: PKCS#12 loading, chain checks that map each failure to
 * a CertState, and the verify-handler override. They also cover DN comparison, PEM, DER and Base64
 * file loading, CRL revocation and policy matching. Keys and certificates come from TestPki, and
 * inputs go through temporary files.
 */
package veltelix.security.cert

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.{Base64, Date}

import org.bouncycastle.cert.jcajce.{JcaX509CRLConverter, JcaX509v2CRLBuilder}
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.Assert._
import org.junit.Test
import veltelix.security.TestPki._
import veltelix.util.OpResult

class JSSECertHelperTest {

  /**
   * Writes the content to a fresh temp file and returns its path, because the loaders under test
   * take a file name.
   */
  private def file(content: Array[Byte]): String = Files.write(Files.createTempFile("cert", ".tmp"), content).toString

  /**
   * Wraps DER in PEM markers of the given kind, with the MIME encoder breaking the Base64 into
   * 76-character lines.
   */
  private def pem(kind: String, der: Array[Byte]): Array[Byte] =
    s"-----BEGIN $kind-----\n${Base64.getMimeEncoder.encodeToString(der)}\n-----END $kind-----\n".getBytes("UTF-8")

  @Test def loadPkcs12FromFileGivesKeyAndCertificate(): Unit = {
    val ks = KeyStore.getInstance("PKCS12")
    ks.load(null, null)
    // The entry holds the chain user then root, and one password protects both the entry and the
    // store.
    ks.setKeyEntry("user", userKeys.getPrivate, "secret".toCharArray, Array(user, root))
    val out = new ByteArrayOutputStream
    ks.store(out, "secret".toCharArray)

    // If the loader returns None, this pattern binding throws MatchError and the test fails.
    val Some((key, cert)) = JSSECertHelper.loadPkcs12FromFile(file(out.toByteArray), "secret")
    assertArrayEquals(userKeys.getPrivate.getEncoded, key.getEncoded)
    assertEquals(user, cert)
  }

  @Test def verifyCertAnswersOkForCertificateIssuedByRoot(): Unit = {
    assertEquals(CertState.OK, JSSECertHelper.verifyCert(user, root).state)
  }

  @Test def verifyCertFindsMissingExpiredAndForeignCertificates(): Unit = {
    // Valid from 30 days ago to 1 day ago, so it has already expired.
    val expired = cert("CN=Old", userKeys, "CN=Root", rootKeys, -30, -1)
    val expiredRoot = cert("CN=Root", rootKeys, "CN=Root", rootKeys, -30, -1)
    val otherKeys = keyPair()
    // Has the same name as the real root but a different key, so the user certificate's signature
    // cannot check against it.
    val otherRoot = cert("CN=Root", otherKeys, "CN=Root", otherKeys)

    assertEquals(CertState.CERT_NOT_FOUND, JSSECertHelper.verifyCert(null, root).state)
    assertEquals(CertState.ROOT_CERT_NOT_FOUND, JSSECertHelper.verifyCert(user, null).state)
    assertEquals(CertState.CERT_INVALID, JSSECertHelper.verifyCert(expired, root).state)
    assertEquals(CertState.ROOT_CERT_INVALID, JSSECertHelper.verifyCert(user, expiredRoot).state)
    assertEquals(CertState.ROOT_CERT_PUBLIC_KEY_INVALID, JSSECertHelper.verifyCert(user, otherRoot).state)
  }

  @Test def verifyHandlerResultIsFinal(): Unit = {
    var seen: X509Certificate = null
    // The handler receives the certificate under check, and its result becomes the whole answer,
    // even CERT_REVOKED for a valid chain.
    val result = JSSECertHelper.verifyCert(user, root, verifyHandler = c => {
      seen = c
      OpResult(CertState.CERT_REVOKED, "by handler")
    })
    assertEquals(user, seen)
    assertEquals(OpResult(CertState.CERT_REVOKED, "by handler"), result)
  }

  @Test def dnComparisonIgnoresOrderAndSeparators(): Unit = {
    // Names are equal whatever the RDN order, whether they use comma or semicolon separators, and
    // with a trailing separator; one differing value breaks equality.
    assertTrue(JSSECertHelper.equalsDn("CN=a,O=b", "O=b;CN=a;"))
    assertFalse(JSSECertHelper.equalsDn("CN=a,O=b", "CN=a,O=c"))
    // Holds when every RDN of the first name occurs in the second; the missing OU=x makes it
    // false.
    assertTrue(JSSECertHelper.containsDn("CN=a", "O=b,CN=a"))
    assertFalse(JSSECertHelper.containsDn("CN=a,OU=x", "O=b,CN=a"))
  }

  @Test def loadCertFromFileReadsPemAndDer(): Unit = {
    assertEquals(user, JSSECertHelper.loadCertFromFile(file(pem("CERTIFICATE", user.getEncoded))))
    assertEquals(user, JSSECertHelper.loadCertFromFile(file(user.getEncoded)))
  }

  @Test def crlFromPemOrBase64FileRevokesListedCertificate(): Unit = {
    val builder = new JcaX509v2CRLBuilder(root, new Date)
    // Revokes the user certificate by its serial, with reason code 0.
    builder.addCRLEntry(user.getSerialNumber, new Date, 0)
    val crl = new JcaX509CRLConverter().getCRL(
      builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKeys.getPrivate)))

    assertEquals(crl, JSSECertHelper.loadCrlFromFile(file(pem("X509 CRL", crl.getEncoded))))
    val loaded = JSSECertHelper.loadCrlFromFile(file(Base64.getEncoder.encode(crl.getEncoded)))
    assertEquals(crl, loaded)
    assertEquals(CertState.CERT_REVOKED, JSSECertHelper.verifyCert(user, root, loaded).state)
    val other = cert("CN=Other", userKeys, "CN=Root", rootKeys)
    // Another certificate from the same root has a different serial, so it stays OK under this
    // CRL.
    assertEquals(CertState.OK, JSSECertHelper.verifyCert(other, root, loaded).state)
  }

  @Test def checkPoliciesAnswersByHowManyArePresent(): Unit = {
    val withPolicies = cert("CN=P", userKeys, "CN=Root", rootKeys, policies = Seq("1.2.3.1", "1.2.3.2"))

    // All required OIDs in any order give OK, some give CHECK_POLICIES_FAILED, and none or no
    // extension give CERT_POLICIES_NOT_FOUND.
    assertEquals(CertState.OK, JSSECertHelper.checkPolicies(withPolicies, Seq("1.2.3.2", "1.2.3.1")).state)
    assertEquals(CertState.CHECK_POLICIES_FAILED, JSSECertHelper.checkPolicies(withPolicies, Seq("1.2.3.1", "1.2.3.9")).state)
    assertEquals(CertState.CERT_POLICIES_NOT_FOUND, JSSECertHelper.checkPolicies(withPolicies, Seq("1.2.3.9")).state)
    assertEquals(CertState.CERT_POLICIES_NOT_FOUND, JSSECertHelper.checkPolicies(user, Seq("1.2.3.1")).state)
    // verifyCert forwards the policies and reports the same policy failure.
    assertEquals(CertState.CHECK_POLICIES_FAILED,
      JSSECertHelper.verifyCert(withPolicies, root, policies = Seq("1.2.3.1", "1.2.3.9")).state)
  }
}
