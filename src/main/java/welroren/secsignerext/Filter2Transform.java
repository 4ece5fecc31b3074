/*
 * Parses, runs and re-serialises an XML-Signature XPath Filter 2.0 transform, whose algorithm URI
 * is set in toElement. The element constructor turns each XPath child into an XPathFilterStep,
 * keeping document order. transform picks a starting node set, applies every step in array order
 * so each one combines its selection with the previous result, then intersects the outcome with
 * the node set passed in. A recognised two-step pattern is reordered in place before the steps
 * run.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.HashMap;

public class Filter2Transform extends Transform {
	private XPathFilterStep[] steps;
	
	public Filter2Transform(XmlElement transformEl, String prefix) throws ParseException {
		super(prefix);
		XmlElement[] xpaths = transformEl.getElementsByName("XPath");
		// Only a null result is rejected; a zero-length array yields no steps, so transform
		// returns the intersection of previousNodes with the starting set.
		if (null == xpaths) throw new ParseException("No XPath element found in DSig filter2 " + transformEl, 0);
		this.steps = new XPathFilterStep[xpaths.length];
		for (int i = 0; i < xpaths.length; i++) {
			String filterType = xpaths[i].getAttribute("Filter");
			if (null == filterType) throw new ParseException("No filter found in XPath in DSig filter2 " + xpaths, 0);
			TextNode xpathNode = xpaths[i].getTextNode();
			if (null == xpathNode) throw new ParseException("No text node found in XPath in DSig filter2 " + xpaths, 0);
			// The attributes are copied into a fresh map, which the step's apply later turns into
			// prefix-to-namespace bindings.
			HashMap<String, String> namespaces = new HashMap<>(xpaths[i].getAttributes());
			this.steps[i] = new XPathFilterStep(filterType, xpathNode.getText(), namespaces);
			// The source element becomes the XPathContext root when the step is applied.
			this.steps[i].setElement(xpaths[i]);
		}
	}
	
	public Filter2Transform(XPathFilterStep[] steps, String prefix) {
		super(prefix);
		this.steps = steps;
	}

	@Override
	public NodeSet transform(TransformInput input, NodeSet previousNodes, TransformContext context) throws ParseException {
		NodeSet current = null;
		// The cached "DepthFirstList" is reused only when the context was set up for this same
		// input object; otherwise, or when that variable is absent, the input's own node set is
		// the start.
		if (null != context && input == context.getInput()) current = context.getVariable("DepthFirstList");
		if (null == current) current = input.getNodeSet();
		
		if (steps.length == 2) {
			// Optimizing transform
			String xpath1 = steps[0].getXPath();
			String xpath2 = steps[1].getXPath();
			
			// The swap needs all of the following: step one subtracts the Signature elements
			// reached from here(), step two is not a union, and step two starts at
			// here()/ancestor-or-self::* and excludes both dsig namespaces. The swap writes into
			// the steps array, so later calls and toElement see the new order.
			if (   steps[0].getFilterType() == XPathFilterStep.FILTER_SUBTRACTION
				&& steps[1].getFilterType() != XPathFilterStep.FILTER_UNION
				&& xpath1.equals("here()/ancestor-or-self::*/*[local-name()='Signature']")
				&& xpath2.startsWith("here()/ancestor-or-self::*") && xpath2.indexOf("namespace-uri()!='http://www.w3.org/2000/09/xmldsig#'") > 0 && xpath2.indexOf("namespace-uri()!='http://www.w3.org/2002/06/xmldsig-filter2'") > 0) {
				Log.info("Swap transform steps to increase transformation speed, namespace filter can be executed first.");
				XPathFilterStep tmp = steps[0];
				steps[0] = steps[1];
				steps[1] = tmp;
			}
		}
		for (XPathFilterStep step : steps) {
			current = step.apply(input, current, context);
		}
		
		// Nodes outside previousNodes are dropped, whatever the steps selected.
		return NodeSet.intersection(previousNodes, current);
	}

	@Override public XmlElement toElement() throws ParseException {
		XmlElement transformEl = super.toElement();
		transformEl.setAttribute("Algorithm", "http://www.w3.org/2002/06/xmldsig-filter2");
		
		for (XPathFilterStep step : steps) transformEl.appendChild(step.toElement());
		return transformEl;
	}

	@Override
	public String getName() { return "Digital signature filter 2"; }

	/**
	 * Type 1 sets this transform apart from XPathTransform, which returns 2.
	 */
	@Override
	public int getType() { return 1; }
}
