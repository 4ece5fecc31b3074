package welroren.secsignersigg;

import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

import welroren.secsignerext.XmlElement;

/**
 * An element of a parsed XML document (the root for the document itself) that writes its whole
 * document out.
 */
public class XmlDocument extends XmlElement {

  private final Element element;

  public XmlDocument(Element element) {
    super(element);
    this.element = element;
  }

  Element getElement() {
    return element;
  }

  /** Writes the document (without XML declaration) as it is. */
  public void write(Writer writer) throws TransformerException {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    transformer.transform(new DOMSource(element.getOwnerDocument()), new StreamResult(writer));
  }
}
