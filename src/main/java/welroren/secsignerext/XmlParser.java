/*
 * Turns XML bytes into a namespace-aware DOM and returns its root element as an XmlDocument;
 * parser, I/O and configuration failures all come back as ParseException.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import welroren.secsignersigg.XmlDocument;

/**
 * Parses XML documents (namespace aware, no external entities).
 */
public final class XmlParser {

  private XmlParser() {
  }

  /** The document's root element. */
  public static XmlDocument parse(byte[] xml) throws ParseException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // These three features keep the parser from loading external entities or an external DTD; a
      // factory that lacks one throws ParserConfigurationException, which is caught below.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return new XmlDocument(factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement());
    } catch (SAXException | IOException | ParserConfigurationException e) {
      // ParseException has no cause constructor, so initCause keeps the underlying error and the
      // cast restores the type; the offset is 0 because no position is known.
      throw (ParseException) new ParseException("Cannot parse the XML document: " + e.getMessage(), 0).initCause(e);
    }
  }
}
