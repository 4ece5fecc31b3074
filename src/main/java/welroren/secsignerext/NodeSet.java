package welroren.secsignerext;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * An XPath node-set: each node once, kept in the order it was added.
 */
public class NodeSet extends XPathObject implements Iterable<XmlNode> {
	private final LinkedHashSet<XmlNode> nodes = new LinkedHashSet<>();

	public void add(XmlNode node) {
		nodes.add(node);
	}

	public void add(NodeSet nodeSet) {
		nodes.addAll(nodeSet.nodes);
	}

	public int size() {
		return nodes.size();
	}

	@Override
	public Iterator<XmlNode> iterator() {
		return nodes.iterator();
	}

	/** The nodes of a that are also in b, in a's order. */
	public static NodeSet intersection(NodeSet a, NodeSet b) {
		NodeSet result = new NodeSet();
		for (XmlNode node : a) if (b.nodes.contains(node)) result.add(node);
		return result;
	}

	/** The nodes of a that are not in b, in a's order. */
	public static NodeSet subtraction(NodeSet a, NodeSet b) {
		NodeSet result = new NodeSet();
		for (XmlNode node : a) if (!b.nodes.contains(node)) result.add(node);
		return result;
	}

	/** The nodes of a, then those of b not in a. */
	public static NodeSet union(NodeSet a, NodeSet b) {
		NodeSet result = new NodeSet();
		result.add(a);
		result.add(b);
		return result;
	}

	@Override
	public NodeSet toNodeSet() {
		return this;
	}

	/** The string-value of the first node; empty for an empty set. */
	@Override
	public XPathString toStringValue() {
		return new XPathString(nodes.isEmpty() ? "" : nodes.iterator().next().toString());
	}

	/** True when not empty. */
	@Override
	public XPathBoolean toBoolean() {
		return new XPathBoolean(!nodes.isEmpty());
	}

	@Override
	public XPathNumber toNumber() {
		return toStringValue().toNumber();
	}

	@Override
	public String getTypeName() {
		return "node-set";
	}
}
