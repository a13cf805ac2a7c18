/*
 * Adds and checks enveloped XML digital signatures on DOM documents using Apache Santuario.
 * signDoc picks the element to sign and gives it an id reference if needed. It then builds the
 * signature with the subclass's algorithm pair and certificate KeyInfo, places it in the target or
 * in a container, and signs. verifyDoc finds the signature and checks its placement, its value and
 * the element it covers, in that order. A failed check is recorded in an OpResult and the later
 * checks are skipped. An optional handler then judges the certificate; sign, signToString and
 * verify wrap these with byte parsing and serialization.
 */
package veltelix.security.ds

import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.UUID

import org.apache.xml.security.signature.{XMLSignature, XMLSignatureException}
import org.apache.xml.security.transforms.Transforms
import org.slf4j.LoggerFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import veltelix._
import veltelix.exceptions.{BaseRuntimeException, ExHelper}
import veltelix.util.{OpResult, State, StringHelper}
import veltelix.xml.{DocHelper, XPathHelper}

abstract class XmlDsHelper {
  /**
   * Written as the target's id attribute when the element being signed has none of its own.
   */
  val DEFAULT_ID_ATTR: String = "signedContent"

  protected lazy val logger = LoggerFactory.getLogger(getClass())

  def init(): Unit
  /**
   * Returns (signature method URI, digest method URI) in that order, as used by signDoc.
   */
  protected def getSignDigestMethods(privKey: PrivateKey, cert: X509Certificate): (String, String)
  /**
   * By-name message, so the string is only built when trace logging is enabled.
   */
  protected def trace(message: => String) = if (logger.isTraceEnabled) logger.trace(message)

  def signDoc(doc: Document, privKey: PrivateKey, cert: X509Certificate,
              dsigElmName: String = null, dsigContainerElmName: String = null): Document = {

    // Random id that ties together the trace lines of one call.
    val traceId = UUID.randomUUID.toString

    trace(s"signDoc($traceId) Вход в метод.")

    // With no XPath the document's first child, normally the root element, is signed; if nothing
    // resolves, the document is returned unsigned.
    val dsigElm = StringHelper.hasText(dsigElmName) ? XPathHelper
      .selectSingleNode(doc, dsigElmName).asInstanceOf[Element] | doc.getFirstChild.asInstanceOf[Element]

    if (dsigElm != null) {
      // An empty reference URI covers the whole document; any other element is referenced by its
      // id, e.g. an element without id gets id="signedContent" and reference "#signedContent".
      val refId = if (dsigElm ne doc.getFirstChild) {
        var idAttr = dsigElm.getAttribute("id")

        if (!StringHelper.hasText(idAttr)) {
          idAttr = DEFAULT_ID_ATTR

          dsigElm.setAttribute("id", idAttr)
        }

        s"#${idAttr}"
      } else {
        StringHelper.EMPTY
      }

      val (signMethod, digestMethod) = getSignDigestMethods(privKey, cert)

      val sig = new XMLSignature(doc, StringHelper.EMPTY, signMethod)

      val transforms = new Transforms(doc)
      // The enveloped transform leaves the signature element out of the digest, so the signature
      // can sit inside the content it covers.
      transforms.addTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature")
      transforms.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments")

      sig.addDocument(refId, transforms, digestMethod)

      sig.addKeyInfo(cert)

      // The container is an XPath expression; if it is missing, the exception leaves the id
      // attribute already set on the target.
      if (StringHelper.hasText(dsigContainerElmName)) {
        val container = XPathHelper
          .selectSingleNode(doc, dsigContainerElmName).asInstanceOf[Element]

        if (container == null) {
          throw new BaseRuntimeException(
            s"Не найден контейнер ЭЦП '${dsigContainerElmName}'."
          )
        }

        container.appendChild(sig.getElement)
      } else {
        dsigElm.appendChild(sig.getElement)
      }

      trace(s"signDoc($traceId) Перед формированием ЭЦП.")

      // Runs after the signature element is in the tree, so the digest and SignatureValue are
      // computed over the document as it will be emitted.
      sig.sign(privKey)

      trace(s"signDoc($traceId) После формирования ЭЦП.")
    }

    trace(s"signDoc($traceId) Выход из метода.")

    doc
  }

  def sign(docBytes: Array[Byte], privKey: PrivateKey, cert: X509Certificate,
           dsigElmName: String = null, dsigContainerElmName: String = null): Array[Byte] = {

    DocHelper.toBytes(
      signDoc(
        DocHelper.fromBytes(docBytes),
        privKey,
        cert,
        dsigElmName,
        dsigContainerElmName
      ),
      false
    )
  }

  def signToString(docBytes: Array[Byte], privKey: PrivateKey, cert: X509Certificate,
                   dsigElmName: String = null, dsigContainerElmName: String = null): String = {

    DocHelper.toString(
      signDoc(
        DocHelper.fromBytes(docBytes),
        privKey,
        cert,
        dsigElmName,
        dsigContainerElmName
      ),
      false
    )
  }

  def verifyDoc(doc: Document, dsigElmName: String = null,
                dsigContainerElmName: String = null,
                verifyHandler: X509Certificate => OpResult[State.Type, String] = null): OpResult[State.Type, String] = {

    val traceId = UUID.randomUUID.toString

    trace(s"verifyDoc($traceId) Вход в метод.")

    // Starts as OK; each failed check overwrites the state and message, and later checks run only
    // while the state is still OK.
    val result = OpResult(DSState.OK, StringHelper.EMPTY)

    val sigElement = XPathHelper.selectSingleNode(doc, "signature")
      .asInstanceOf[Element]

    if (sigElement != null) {
      if (StringHelper.nonEmpty(dsigContainerElmName)) {
        // Here the container is compared as a plain local name of the signature's parent, ignoring
        // case.
        if (sigElement.getParentNode == null ||
          sigElement.getParentNode.getLocalName.toLowerCase !=
            dsigContainerElmName.toLowerCase) {

          result.update(
            DSState.DS_NOT_FOUND,
            s"Цифровая подпись не находится в элементе-контейнере '${dsigContainerElmName}'. Проверка невозможна."
          )
        }
      }
    } else {
      result.update(
        DSState.DS_NOT_FOUND,
        "Цифровая подпись не найдена. Проверка невозможна."
      )
    }

    if (DSState.OK == result.state) {
      val sig = new XMLSignature(sigElement, StringHelper.EMPTY)
      val ki = sig.getKeyInfo
      // A certificate in KeyInfo is preferred; the bare public key is tried only when there is
      // none.
      val cert = (ki != null) ? ki.getX509Certificate | null

      trace(s"verifyDoc($traceId) Перед проверкой ЭЦП.")

      try {
        if (cert != null) {
          if (!sig.checkSignatureValue(cert)) {
            result.update(DSState.DS_INVALID, StringHelper.EMPTY)
          }
        } else {
          val pk = (ki != null) ? ki.getPublicKey | null

          if (pk != null) {
            if (!sig.checkSignatureValue(pk)) {
              result.update(DSState.DS_INVALID, StringHelper.EMPTY)
            }
          } else {
            result.update(
              DSState.DS_KEY_NOT_FOUND,
              "Нет информации об открытом ключе. Проверка невозможна."
            )
          }
        }

        if (DSState.OK == result.state && StringHelper.hasText(dsigElmName)) {
          val dsigElm = XPathHelper.selectSingleNode(doc, dsigElmName)
          // The node the first reference resolved to before transforms, compared by identity with
          // the expected element.
          val signedNode = sig.getSignedInfo.item(0).getContentsBeforeTransformation.getSubNode

          // When the named element is the root, the document node is expected instead, because
          // signDoc used an empty URI for it, which resolves to the document.
          if (dsigElm == null || (signedNode ne ((dsigElm eq doc.getFirstChild) ? doc | dsigElm))) {
            result.update(DSState.DS_INVALID, s"ЭЦП не относится к элементу '${dsigElmName}'.")
          }
        }
      } catch {
        // Only signature-library errors become DS_INVALID with their message; other exceptions
        // reach the caller.
        case ex: XMLSignatureException =>
          result.update(DSState.DS_INVALID, ExHelper.getMessage(ex))
      }

      trace(s"verifyDoc($traceId) После проверки ЭЦП.")

      // The handler runs only after every check passed; it receives null when the key came from a
      // bare public key, and its result replaces the current one.
      if (DSState.OK == result.state && verifyHandler != null) {
        result.update(verifyHandler(cert))
      }
    }

    trace(s"verifyDoc($traceId) Выход из метода.")

    result
  }

  def verify(docBytes: Array[Byte], dsigElmName: String = null,
             dsigContainerElmName: String = null,
             verifyHandler: X509Certificate => OpResult[State.Type, String] = null): OpResult[State.Type, String] = {

    verifyDoc(
      DocHelper.fromBytes(docBytes),
      dsigElmName,
      dsigContainerElmName,
      verifyHandler
    )

  }
}
