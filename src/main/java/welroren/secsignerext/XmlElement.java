package welroren.secsignerext;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * An element of a JDK DOM tree. Children are found by their local name, whatever their prefix.
 * An element built from a prefix and a name has no namespace of its own: it takes the one its
 * prefix is declared for (setNamespace here or on an ancestor) where the markup is written out.
 */
public class XmlElement extends XmlNode {
	private final Element element;

	public XmlElement(Element element) {
		super(element);
		this.element = element;
	}

	public XmlElement(String prefix, String name) {
		this(newDocument().createElement(null == prefix || prefix.isEmpty() ? name : prefix + ":" + name));
	}

	/** The first child element with this local name, or null. */
	public XmlElement getChildElement(String name) {
		XmlElement[] elements = getElementsByName(name);
		return null == elements ? null : elements[0];
	}

	/** The child elements with this local name in document order, or null when there is none. */
	public XmlElement[] getElementsByName(String name) {
		List<XmlElement> elements = new ArrayList<>();
		for (Node child = element.getFirstChild(); null != child; child = child.getNextSibling()) {
			if (child instanceof Element && localName(child).equals(name)) elements.add(new XmlElement((Element) child));
		}
		return elements.isEmpty() ? null : elements.toArray(new XmlElement[0]);
	}

	/** The first text child, or null. */
	public TextNode getTextNode() {
		for (Node child = element.getFirstChild(); null != child; child = child.getNextSibling()) {
			if (child instanceof Text) return new TextNode((Text) child);
		}
		return null;
	}

	/**
	 * The attributes by local name. A namespace declaration is thus found under the prefix it
	 * declares, e.g. xmlns:ds="..." under "ds".
	 */
	public Map<String, String> getAttributes() {
		Map<String, String> attributes = new LinkedHashMap<>();
		NamedNodeMap map = element.getAttributes();
		for (int i = 0; i < map.getLength(); i++) attributes.put(localName(map.item(i)), map.item(i).getNodeValue());
		return attributes;
	}

	/** The attribute's value, or null when the element does not have it. */
	public String getAttribute(String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public void setAttribute(String name, String value) {
		element.setAttribute(name, value);
	}

	/** Declares the prefix for the namespace on this element. */
	public void setNamespace(String prefix, String namespaceUri) {
		element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix, namespaceUri);
	}

	/** Moves the node, from whatever document it was built in, to the end of this element's children. */
	public void appendChild(XmlNode child) {
		element.appendChild(element.getOwnerDocument().adoptNode(child.node));
	}

	// The signing unit's calls (SignUnit).

	/** Moves the element, from whatever document it was built in, among this element's child elements at the index (null: last). */
	public void insertChild(Integer index, XmlElement child) {
		Node before = null;
		for (Node n = element.getFirstChild(); null != n && null != index && null == before; n = n.getNextSibling()) {
			if (n instanceof Element && 0 == index--) before = n;
		}
		element.insertBefore(element.getOwnerDocument().adoptNode(child.node), before);
	}

	/** Writes the document the element is in, without XML declaration. */
	public void writeTo(Writer writer) throws IOException {
		try {
			javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(element.getOwnerDocument()), new StreamResult(writer));
		} catch (TransformerException e) {
			throw new IOException("Cannot write the XML document: " + e.getMessage(), e);
		}
	}

	/** Done with the element: the JDK's DOM holds nothing to free but memory. */
	public void dispose() {
	}
}
