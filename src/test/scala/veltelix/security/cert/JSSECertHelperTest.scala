package veltelix.security.cert

import java.io.FileOutputStream
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.X509Certificate

import org.junit.Assert._
import org.junit.Test
import veltelix._
import veltelix.security.TestPki._
import veltelix.util.OpResult

class JSSECertHelperTest {

  @Test def loadPkcs12FromFileGivesKeyAndCertificate(): Unit = {
    val file = Files.createTempFile("user", ".p12")
    val ks = KeyStore.getInstance("PKCS12")
    ks.load(null, null)
    ks.setKeyEntry("user", userKeys.getPrivate, "secret".toCharArray, Array(user, root))
    new FileOutputStream(file.toFile) using { out => ks.store(out, "secret".toCharArray) }

    val Some((key, cert)) = JSSECertHelper.loadPkcs12FromFile(file.toString, "secret")
    assertArrayEquals(userKeys.getPrivate.getEncoded, key.getEncoded)
    assertEquals(user, cert)
  }

  @Test def verifyCertAnswersOkForCertificateIssuedByRoot(): Unit = {
    assertEquals(CertState.OK, JSSECertHelper.verifyCert(user, root).state)
  }

  @Test def verifyCertFindsMissingExpiredAndForeignCertificates(): Unit = {
    val expired = cert("CN=Old", userKeys, "CN=Root", rootKeys, -30, -1)
    val expiredRoot = cert("CN=Root", rootKeys, "CN=Root", rootKeys, -30, -1)
    val otherKeys = keyPair()
    val otherRoot = cert("CN=Root", otherKeys, "CN=Root", otherKeys)

    assertEquals(CertState.CERT_NOT_FOUND, JSSECertHelper.verifyCert(null, root).state)
    assertEquals(CertState.ROOT_CERT_NOT_FOUND, JSSECertHelper.verifyCert(user, null).state)
    assertEquals(CertState.CERT_INVALID, JSSECertHelper.verifyCert(expired, root).state)
    assertEquals(CertState.ROOT_CERT_INVALID, JSSECertHelper.verifyCert(user, expiredRoot).state)
    assertEquals(CertState.ROOT_CERT_PUBLIC_KEY_INVALID, JSSECertHelper.verifyCert(user, otherRoot).state)
  }

  @Test def verifyHandlerResultIsFinal(): Unit = {
    var seen: X509Certificate = null
    val result = JSSECertHelper.verifyCert(user, root, verifyHandler = c => {
      seen = c
      OpResult(CertState.CERT_REVOKED, "by handler")
    })
    assertEquals(user, seen)
    assertEquals(OpResult(CertState.CERT_REVOKED, "by handler"), result)
  }

  @Test def dnComparisonIgnoresOrderAndSeparators(): Unit = {
    assertTrue(JSSECertHelper.equalsDn("CN=a,O=b", "O=b;CN=a;"))
    assertFalse(JSSECertHelper.equalsDn("CN=a,O=b", "CN=a,O=c"))
    assertTrue(JSSECertHelper.containsDn("CN=a", "O=b,CN=a"))
    assertFalse(JSSECertHelper.containsDn("CN=a,OU=x", "O=b,CN=a"))
  }
}
