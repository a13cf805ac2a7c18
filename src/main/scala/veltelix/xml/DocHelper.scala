/*
 * Converts XML between byte arrays and DOM documents. fromBytes parses with namespaces kept, and
 * toBytes serialises through a transformer in UTF-8. toString decodes those same bytes as UTF-8,
 * so both steps must agree on the charset.
 */
package veltelix.xml

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.charset.StandardCharsets
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import javax.xml.transform.{OutputKeys, TransformerFactory}

import org.w3c.dom.Document

object DocHelper {

  // Namespace-aware, as XML signatures need.
  def fromBytes(bytes: Array[Byte]): Document = {
    val factory = DocumentBuilderFactory.newInstance()
    factory.setNamespaceAware(true)
    factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes))
  }

  // UTF-8; without indent the document is written as it stands, which keeps a signature valid.
  def toBytes(doc: Document, indent: Boolean): Array[Byte] = {
    // Built without a stylesheet, this transformer copies the DOM to the output unchanged.
    val transformer = TransformerFactory.newInstance().newTransformer()
    transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name)
    transformer.setOutputProperty(OutputKeys.INDENT, if (indent) "yes" else "no")
    val out = new ByteArrayOutputStream()
    transformer.transform(new DOMSource(doc), new StreamResult(out))
    out.toByteArray
  }

  def toString(doc: Document, indent: Boolean): String =
    // UTF-8 matches the encoding that toBytes declares and writes.
    new String(toBytes(doc, indent), StandardCharsets.UTF_8)
}
