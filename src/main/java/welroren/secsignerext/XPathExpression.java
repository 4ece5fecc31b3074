package welroren.secsignerext;

import java.text.ParseException;

/**
 * An XPath 1.0 expression that selects a node-set.
 */
public class XPathExpression extends XPathFilterExpression {
	XPathExpression(String xpath) throws ParseException {
		super(xpath);
	}

	@Override
	public NodeSet evaluate(XPathContext context) throws ParseException {
		return evaluate(context, null);
	}

	/** The transform context's node sets are the variables of the expression. */
	@Override
	public NodeSet evaluate(XPathContext context, TransformContext transformContext) throws ParseException {
		return super.evaluate(context, transformContext).toNodeSet();
	}
}
