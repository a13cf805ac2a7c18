package veltelix.xml

import org.w3c.dom.{Document, Node}

object XPathHelper {

  /**
   * The first element in document order, at any depth, whose local name equals name ignoring
   * case; null when there is none.
   */
  def selectSingleNode(doc: Document, name: String): Node = {
    val elements = doc.getElementsByTagName("*")
    (0 until elements.getLength).iterator.map(elements.item).find(e => name.equalsIgnoreCase(e.getLocalName)).orNull
  }
}
