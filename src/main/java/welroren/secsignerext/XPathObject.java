package welroren.secsignerext;

import java.text.ParseException;

/**
 * A value an XPath expression gives: boolean, number, string or node-set, with the conversions
 * and comparisons of XPath 1.0. Comparison operators: 0 '<', 1 '>', 2 '<=', 3 '>=', 9 '=', 10 '!='.
 */
public abstract class XPathObject {
	public abstract XPathString toStringValue();

	public abstract XPathBoolean toBoolean();

	public abstract XPathNumber toNumber();

	public abstract String getTypeName();

	/** Only a node-set converts to one. */
	public NodeSet toNodeSet() throws ParseException {
		throw new ParseException("A " + getTypeName() + " is not a node-set.", 0);
	}

	/** True when some node's string-value equals this value's string. */
	public XPathBoolean matchesNodeSet(NodeSet nodeSet) {
		for (XmlNode node : nodeSet) {
			if (toStringValue().toString().equals(node.toString())) return new XPathBoolean(true);
		}
		return new XPathBoolean(false);
	}

	/** '=' and '!=' compare truth values, the others numbers. */
	public XPathBoolean compare(XPathBoolean right, int operator) throws ParseException {
		if (operator != 9 && operator != 10) return toNumber().compare(right.toNumber(), operator);
		return new XPathBoolean((operator == 9) == (toBoolean().booleanValue() == right.booleanValue()));
	}

	public XPathBoolean compare(XPathNumber right, int operator) throws ParseException {
		return toNumber().compare(right, operator);
	}

	/** '=' and '!=' compare strings, the others numbers. */
	public XPathBoolean compare(XPathString right, int operator) throws ParseException {
		if (operator != 9 && operator != 10) return toNumber().compare(right.toNumber(), operator);
		return new XPathBoolean((operator == 9) == toStringValue().toString().equals(right.toString()));
	}
}
