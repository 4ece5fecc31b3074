package welroren.secsignerext;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles XPath 1.0 expressions for the JDK's javax.xml.xpath. Plain expressions are XPath as
 * the JDK knows it; matchers and filter expressions also know XMLDSig's here(), the element
 * that holds the expression, which they hand to the JDK as the variable $here.
 */
public class XPathCompiler {
	/** A string literal, or a call of here() (not a prefixed one). */
	private static final Pattern HERE = Pattern.compile("\"[^\"]*\"|'[^']*'|(?<![\\w.:-])here\\s*\\(\\s*\\)");

	public static XPathMatcher compileMatcher(String xpath) throws ParseException {
		return new XPathMatcher(withHere(xpath));
	}

	/** The JDK would only fail on here() when it runs, so it is refused here. */
	public static XPathExpression compileExpression(String xpath) throws ParseException {
		if (!withHere(xpath).equals(xpath)) throw new ParseException("here() is not plain XPath: " + xpath, 0);
		return new XPathExpression(xpath);
	}

	/** Null when the expression is no plain XPath, e.g. when it calls here(). */
	public static XPathExpression tryCompileExpression(String xpath) {
		try {
			return compileExpression(xpath);
		} catch (ParseException e) {
			return null;
		}
	}

	public static XPathFilterExpression compileFilter(String xpath) throws ParseException {
		return new XPathFilterExpression(withHere(xpath));
	}

	private static String withHere(String xpath) {
		return HERE.matcher(xpath).replaceAll(m -> m.group().startsWith("h") ? "\\$here" : Matcher.quoteReplacement(m.group()));
	}

	// The signing unit's call (SignUnit).

	/**
	 * The first element the XPath selects in the element's document; null for none. A prefix stands for
	 * the namespace it is declared for on the first element of the document that declares it.
	 */
	public static XmlElement select(XmlElement context, String xpath) throws ParseException {
		org.w3c.dom.Document document = context.node.getOwnerDocument();
		javax.xml.xpath.XPath path = javax.xml.xpath.XPathFactory.newInstance().newXPath();
		path.setNamespaceContext(new javax.xml.namespace.NamespaceContext() {
			@Override
			public String getNamespaceURI(String prefix) {
				org.w3c.dom.NodeList all = document.getElementsByTagName("*");
				for (int i = 0; i < all.getLength(); i++) {
					String uri = all.item(i).lookupNamespaceURI(prefix);
					if (null != uri) return uri;
				}
				return null;
			}

			@Override
			public String getPrefix(String namespaceURI) {
				return null;
			}

			@Override
			public java.util.Iterator<String> getPrefixes(String namespaceURI) {
				return null;
			}
		});
		try {
			org.w3c.dom.Node node = (org.w3c.dom.Node) path.evaluate(xpath, context.node, javax.xml.xpath.XPathConstants.NODE);
			return node instanceof org.w3c.dom.Element ? new XmlElement((org.w3c.dom.Element) node) : null;
		} catch (javax.xml.xpath.XPathExpressionException e) {
			throw new ParseException("Cannot evaluate " + xpath + ": " + e.getMessage(), 0);
		}
	}
}
