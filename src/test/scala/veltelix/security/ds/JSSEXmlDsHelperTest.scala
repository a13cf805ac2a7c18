/*
 * Round-trip tests for JSSEXmlDsHelper: documents signed with the TestPki user key must verify,
 * and the handler must see the signer. Tampered, unsigned, key-stripped or misplaced signatures
 * must map to their DSState failures.
 */
package veltelix.security.ds

import java.security.cert.X509Certificate

import org.junit.Assert._
import org.junit.Test
import veltelix.security.TestPki._
import veltelix.util.OpResult

class JSSEXmlDsHelperTest {
  // Runs in the constructor, so once per test instance, before any sign or verify.
  JSSEXmlDsHelper.init()

  private val doc = "<order xmlns=\"urn:shop\"><item>book</item><signs/></order>".getBytes("UTF-8")

  @Test def signedDocumentVerifiesAndHandlerGetsSigner(): Unit = {
    val signed = JSSEXmlDsHelper.sign(doc, userKeys.getPrivate, user)
    var seen: X509Certificate = null
    val result = JSSEXmlDsHelper.verify(signed, verifyHandler = c => {
      seen = c
      OpResult(DSState.OK, "")
    })
    assertEquals(DSState.OK, result.state)
    assertEquals(user, seen)
  }

  @Test def signedElementInContainerVerifies(): Unit = {
    // Signs only the item element, which gets the id signedContent, and places the signature
    // inside signs.
    val signed = JSSEXmlDsHelper.signToString(doc, userKeys.getPrivate, user, "item", "signs")
    assertTrue(signed.contains("<item id=\"signedContent\">"))
    assertEquals(DSState.OK, JSSEXmlDsHelper.verify(signed.getBytes("UTF-8"), dsigContainerElmName = "signs").state)
    assertEquals(DSState.OK, JSSEXmlDsHelper.verify(signed.getBytes("UTF-8"), "item", "signs").state)
    // Naming order as the signed element while the signature covers item gives DS_INVALID.
    assertEquals(DSState.DS_INVALID, JSSEXmlDsHelper.verify(signed.getBytes("UTF-8"), "order", "signs").state)
  }

  @Test def changedUnsignedOrMisplacedSignatureFails(): Unit = {
    val signed = new String(JSSEXmlDsHelper.sign(doc, userKeys.getPrivate, user), "UTF-8")
    val changed = signed.replace("book", "gold").getBytes("UTF-8")

    assertEquals(DSState.DS_INVALID, JSSEXmlDsHelper.verify(changed).state)
    assertEquals(DSState.DS_NOT_FOUND, JSSEXmlDsHelper.verify(doc).state)
    // A whole-document signature is not found when verify looks inside signs.
    assertEquals(DSState.DS_NOT_FOUND, JSSEXmlDsHelper.verify(signed.getBytes("UTF-8"), dsigContainerElmName = "signs").state)
    // Without KeyInfo there is no certificate to check with, so verify gives DS_KEY_NOT_FOUND.
    val noKeyInfo = signed.replaceAll("(?s)<ds:KeyInfo>.*</ds:KeyInfo>", "").getBytes("UTF-8")
    assertEquals(DSState.DS_KEY_NOT_FOUND, JSSEXmlDsHelper.verify(noKeyInfo).state)
  }
}
