/*
 * Represents one XPath element of a Filter 2.0 transform: a set operation plus an expression.
 * apply evaluates the expression against the transform input, expands every selected node with the
 * nodes its getNodeSet returns, and then intersects, subtracts or unites that set with the
 * previous result. toElement rebuilds the XPath element and stores it for use as the evaluation
 * root.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.Map;

public class XPathFilterStep {
	private int filterType;
	private String xpath;
	private Map<String, String> attributes;
	private XmlElement element;
	
	/**
	 * These codes are what Filter2Transform compares against when deciding whether to reorder its
	 * steps.
	 */
	public static final int FILTER_INTERSECTION = 1;
	public static final int FILTER_SUBTRACTION = 2;
	public static final int FILTER_UNION = 3;
	
	public XPathFilterStep(String filterType, String xpath, Map<String, String> attributes) throws ParseException {
		// Matching ignores case, so "Subtract" and "SUBTRACT" both give FILTER_SUBTRACTION; any
		// other word throws, so filterType never holds another value.
		if (filterType.equalsIgnoreCase("intersect")) this.filterType = FILTER_INTERSECTION;
		else if (filterType.equalsIgnoreCase("subtract")) this.filterType = FILTER_SUBTRACTION;
		else if (filterType.equalsIgnoreCase("union")) this.filterType = FILTER_UNION;
		else throw new ParseException("Unknown filter " + filterType, 0);
		
		this.xpath = xpath;
		this.attributes = attributes;
	}
	
	public NodeSet apply(TransformInput transformInput, NodeSet previousNodes, TransformContext context) throws ParseException {
		NamespaceContext namespaces = new NamespaceContext();
		// Every stored attribute, whatever its name, is added as a prefix binding.
		if (null != attributes) attributes.forEach((k,v) -> namespaces.add(k, v));
		
		// The transform input itself is the context node, with position and size 1; the root is
		// the element from setElement or toElement, and is null if neither has been called.
		XPathContext xpathContext = new XPathContext(transformInput, 1, 1, element, namespaces);
		NodeSet s;
		
		// Absolute paths must compile and are evaluated with the TransformContext as well;
		// relative ones are first tried with tryCompileExpression, whose null result sends them to
		// the filter-expression parser.
		if (xpath.startsWith("/")) {
			long t = System.currentTimeMillis();
			XPathExpression expression = XPathCompiler.compileExpression(xpath);
			Log.info("XPath expression parsed in " + (System.currentTimeMillis() - t) + "ms.");
			
			t = System.currentTimeMillis();
			s = expression.evaluate(xpathContext, context);
			Log.info("XPath expression evaluated in " + (System.currentTimeMillis() - t) + "ms.");
		} else {
			long t = System.currentTimeMillis();
			XPathExpression expression = XPathCompiler.tryCompileExpression(xpath);
			Log.info("XPath expression parsed in " + (System.currentTimeMillis() - t) + "ms.");
			
			if (null != expression) {
				// This call must only occur a pure XPath expression.
				t = System.currentTimeMillis();
				s = expression.evaluate(xpathContext);
				Log.info("XPath expression evaluated in " + (System.currentTimeMillis() - t) + "ms.");
			} else {
				// An XPath expression and filter might be possible - use more general filter expression parser.
				namespaces.add("dsig", "http://www.w3.org/2000/09/xmldsig#");
				namespaces.add("xades", "http://uri.etsi.org/01903/v1.3.2#");
				xpathContext.setNamespaces(namespaces);
				t = System.currentTimeMillis();
				XPathFilterExpression xpathFilter = XPathCompiler.compileFilter(xpath);
				Log.info("XPath expression parsed in " + (System.currentTimeMillis() - t) + "ms.");
				
				t = System.currentTimeMillis();
				XPathObject xpathRes = xpathFilter.evaluate(xpathContext);
				Log.info("XPath expression evaluated in " + (System.currentTimeMillis() - t) + "ms.");
				
				s = xpathRes.toNodeSet();
			}
		}
		
		long t = System.currentTimeMillis();
		// This builds S': each selected node plus the node set it reports. For example, an element
		// selected together with its own child contributes both, and duplicate handling is left to
		// NodeSet.add.
		NodeSet s1 = new NodeSet();
		for (XmlNode node : s) {
			s1.add(node);
			s1.add(node.getNodeSet());
		}
		Log.info("NodeSet S' created in " + (System.currentTimeMillis() - t) + "ms. NodeSet S' contains " + s1.size() + " nodes.");

		t = System.currentTimeMillis();
		NodeSet current;
		switch (filterType) {
		case FILTER_INTERSECTION: current = NodeSet.intersection(previousNodes, s1); break;
		case FILTER_SUBTRACTION: current = NodeSet.subtraction(previousNodes, s1); break;
		// The default branch handles FILTER_UNION, since the constructor admits no other value.
		default: current = NodeSet.union(previousNodes, s1); break;
		}
		Log.info("Transformed NodeSet S'' created in " + (System.currentTimeMillis() - t) + "ms. NodeSet was created by " + (filterType == FILTER_INTERSECTION ? "intersection" : filterType == FILTER_SUBTRACTION ? "subtraction" : "union") + " and contains " + current.size() + " nodes.");
		return current;
	}
	
	public void setElement(XmlElement element) {
		this.element = element;
	}
	
	public String getXPath() {
		return xpath;
	}
	
	public XmlElement toElement() throws ParseException {
		String filterText = null;
		switch (filterType) {
		case FILTER_INTERSECTION: filterText = "intersect"; break;
		case FILTER_SUBTRACTION: filterText = "subtract"; break;
		case FILTER_UNION: filterText = "union"; break;
		default: throw new ParseException("Unknown filter type " + filterType, 0);
		}
		
		// Each attribute entry becomes a namespace declaration on the new element, not a plain
		// attribute.
		XmlElement el = new XmlElement("dsig-xpath", "XPath");
		if (null != attributes && attributes.size() > 0) {
			for (Map.Entry<String, String> entry : attributes.entrySet()) {
				el.setNamespace(entry.getKey(), entry.getValue());
			}
		}
		el.setAttribute("Filter", filterText);
		el.appendChild(new TextNode(xpath));
		// Replacing element means the next apply uses this rebuilt element as the XPath root.
		element = el;
		return el;
	}

	public int getFilterType() {
		return filterType;
	}
	
	@Override public String toString() {
		String filter = "undefined";
		switch (filterType) {
		case FILTER_INTERSECTION: filter = "intersect"; break;
		case FILTER_SUBTRACTION: filter = "subtract"; break;
		case FILTER_UNION: filter = "union"; break;
		}
		
		return filter + ": " + xpath;
	}
}
