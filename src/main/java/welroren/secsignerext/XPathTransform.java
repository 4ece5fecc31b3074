/*
 * Implements the plain XPath transform of XML Signature. The XPath text is compiled into a
 * matcher, and every incoming node for which the match result converts to true is kept. One
 * constructor parses an existing Transform element and keeps it. The other starts from a bare
 * expression and builds the element on the first call to toElement.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.HashMap;

public class XPathTransform extends Transform {
	private XmlElement element;
	private XPathMatcher matcher;
	private String xpath;
	private NamespaceContext namespaces;
	
	public XPathTransform(XmlElement transformEl, String prefix) throws ParseException {
		super(prefix);
		element = transformEl;
		XmlElement xpathEl = transformEl.getChildElement("XPath");
		if (null == xpathEl) throw new ParseException("No XPath element found in DSig XPath " + transformEl, 0);
		
		TextNode textNode = xpathEl.getTextNode();
		if (null == textNode) throw new ParseException("No text node found in XPath transform " + transformEl, 0);
		xpath = textNode.getText();
		
		// Compiling here makes a malformed expression fail at construction, not during transform.
		matcher = XPathCompiler.compileMatcher(xpath);
		namespaces = new NamespaceContext();
		// Bindings come from the Transform element's attributes, not from those of its XPath
		// child.
		HashMap<String, String> ns = new HashMap<>(transformEl.getAttributes());
		ns.forEach((k, v) -> namespaces.add(k, v));
	}
	
	public XPathTransform(String xpath, String prefix) throws ParseException {
		super(prefix);
		this.xpath = xpath;
		matcher = XPathCompiler.compileMatcher(xpath);
		namespaces = new NamespaceContext();
		// The string constructor binds the given prefix to the dsig namespace, and that is its
		// only binding.
		namespaces.add(prefix, "http://www.w3.org/2000/09/xmldsig#");
	}

	@Override
	public NodeSet transform(TransformInput transformInput, NodeSet nodes, TransformContext transformContext) throws ParseException {
		NodeSet selected = new NodeSet();
		for (XmlNode n : nodes) {
			// Each node is matched on its own with position and size 1. The root is the stored
			// element, which stays null for the string constructor until toElement has run.
			XPathContext context = new XPathContext(n, 1, 1, element, namespaces);
			XPathBoolean res = matcher.match(context).toBoolean();
			if (res.booleanValue()) selected.add(n);
		}
		return selected;
	}

	@Override public XmlElement toElement() throws ParseException {
		// The element is built once and cached; a parsed instance returns its original element
		// unchanged.
		if (null == element) {
			element = super.toElement();
			element.setAttribute("Algorithm", "http://www.w3.org/TR/1999/REC-xpath-19991116");
			
			XmlElement xpathEl = new XmlElement(getPrefix(), "XPath");
			element.appendChild(xpathEl);
			xpathEl.appendChild(new TextNode(xpath));
		}
		return element;
	}

	@Override
	public String getName() { return "XPath"; }

	@Override
	public int getType() { return 2; }
}
