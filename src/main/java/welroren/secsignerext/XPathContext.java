/*
 * Holds the state one XPath evaluation needs: the context node, its position and size, the root
 * element and explicit namespace bindings. Only the context node is checked for null. The setters
 * let a caller reuse one context while moving to other nodes or bindings.
 */
package welroren.secsignerext;

import java.util.Objects;

public class XPathContext {
	private XmlNode contextNode;
	private int size;
	private int position;
	private XmlNode root;
	private NamespaceContext namespaces;
	
	public XPathContext(XmlNode contextNode, int position, int size, XmlNode root, NamespaceContext namespaces) {
		Objects.requireNonNull(contextNode, "context node is null");
		this.contextNode = contextNode;
		this.position = position;
		this.size = size;
		this.root = root;
		this.namespaces = namespaces;
	}

	public XmlNode getContextNode() {
		return contextNode;
	}
	public void setContextNode(XmlNode contextNode) {
		this.contextNode = contextNode;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	
	public XmlNode getRoot() {
		return root;
	}

	/**
	 * Explicit bindings take precedence; the context node's in-scope declarations are consulted
	 * only when the lookup returns null. For example, a prefix bound in namespaces resolves to
	 * that URI even if the node declares it differently.
	 */
	public String resolveNamespace(String prefix) {
		String ns = namespaces.lookup(prefix);
		if (null != ns) return ns;
		return contextNode.lookupNamespace(prefix);
	}

	public NamespaceContext getNamespaces() {
		return namespaces;
	}

	public void setNamespaces(NamespaceContext namespaces) {
		this.namespaces = namespaces;
	}
}
