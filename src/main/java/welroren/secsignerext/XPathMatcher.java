package welroren.secsignerext;

import java.text.ParseException;

/**
 * An XPath 1.0 expression run once per node, with that node as the context, to decide whether
 * the node is kept.
 */
public class XPathMatcher extends XPathFilterExpression {
	XPathMatcher(String xpath) throws ParseException {
		super(xpath);
	}

	public XPathObject match(XPathContext context) throws ParseException {
		return evaluate(context);
	}
}
