package welroren.secsignerext;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A node of a JDK DOM tree as XPath sees it. Two XmlNodes are equal when they stand for the same
 * DOM node; toString() gives the XPath string-value.
 */
public class XmlNode {
	private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();
	static {
		FACTORY.setNamespaceAware(true);
	}

	final Node node;

	public XmlNode(Node node) {
		this.node = node;
	}

	/**
	 * The node followed by everything below it in document order: for an element its attributes
	 * (namespace declarations among them) and then its children with theirs.
	 */
	public NodeSet getNodeSet() {
		NodeSet nodes = new NodeSet();
		addSubtree(node, nodes);
		return nodes;
	}

	private static void addSubtree(Node n, NodeSet nodes) {
		nodes.add(new XmlNode(n));
		NamedNodeMap attributes = n.getAttributes();
		if (null != attributes) {
			for (int i = 0; i < attributes.getLength(); i++) nodes.add(new XmlNode(attributes.item(i)));
		}
		for (Node child = n.getFirstChild(); null != child; child = child.getNextSibling()) addSubtree(child, nodes);
	}

	/**
	 * The namespace URI the prefix has where this node stands, or null when it is not declared.
	 */
	public String lookupNamespace(String prefix) {
		return node.lookupNamespaceURI(prefix);
	}

	/** A new empty document, the owner of nodes built without one. */
	static Document newDocument() {
		try {
			return FACTORY.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The name without its prefix, also for nodes built without namespace. */
	static String localName(Node n) {
		if (null != n.getLocalName()) return n.getLocalName();
		return n.getNodeName().substring(n.getNodeName().indexOf(':') + 1);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof XmlNode && ((XmlNode) obj).node == node;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(node);
	}

	/** The string-value: the text below an element or the document, else the node's own value. */
	@Override
	public String toString() {
		if (node instanceof Document) return ((Document) node).getDocumentElement().getTextContent();
		return node.getTextContent();
	}
}
