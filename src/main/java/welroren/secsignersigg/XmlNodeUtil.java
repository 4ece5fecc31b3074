/*
 * Evaluates an XPath over a whole XML document, resolving prefixes through the namespace
 * declarations visible at the document's root. It returns the first selected element, wrapped so
 * it can be written, or null when nothing matches.
 */
package welroren.secsignersigg;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welroren.secsignerext.Log;

/**
 * Finds elements of XML documents by XPath.
 */
public final class XmlNodeUtil {

  private XmlNodeUtil() {
  }

  /**
   * The first element the XPath selects in the document, null for none. Its prefixes are those
   * the document's root declares.
   */
  public static XmlDocument findNode(XmlDocument document, String xpath) {
    // The search always starts at the owning document's root, whatever element the given
    // XmlDocument wraps.
    Element root = document.getElement().getOwnerDocument().getDocumentElement();
    javax.xml.xpath.XPath evaluator = XPathFactory.newInstance().newXPath();
    evaluator.setNamespaceContext(new NamespaceContext() {
      @Override
      public String getNamespaceURI(String prefix) {
        return root.lookupNamespaceURI(prefix);
      }

      @Override
      public String getPrefix(String namespaceUri) {
        return root.lookupPrefix(namespaceUri);
      }

      @Override
      public Iterator<String> getPrefixes(String namespaceUri) {
        return null;
      }
    });
    try {
      Node node = (Node) evaluator.evaluate(xpath, root.getOwnerDocument(), XPathConstants.NODE);
      // An attribute or text node is not an element, so selecting one yields null, as no match
      // does.
      return node instanceof Element ? new XmlDocument((Element) node) : null;
    } catch (XPathExpressionException e) {
      // A malformed expression is logged and reported as null rather than thrown.
      Log.warn("Cannot find the node '" + xpath + "': " + e.getMessage());
      return null;
    }
  }
}
