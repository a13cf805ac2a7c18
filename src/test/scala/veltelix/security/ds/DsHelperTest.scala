/*
 * Checks that signToBase64 returns a Base64 SHA1withRSA signature that the certificate's public
 * key verifies over the raw data.
 */
package veltelix.security.ds

import java.security.Signature
import java.util.Base64

import org.junit.Assert._
import org.junit.Test
import veltelix.security.TestPki._

class DsHelperTest {

  @Test def signToBase64ChecksOutWithCertificateKey(): Unit = {
    val data = "payload".getBytes("UTF-8")
    val signed = DsHelper.signToBase64(data, userKeys.getPrivate, user)

    val sig = Signature.getInstance("SHA1withRSA")
    sig.initVerify(user.getPublicKey)
    sig.update(data)
    assertTrue(sig.verify(Base64.getDecoder.decode(signed)))
  }
}
