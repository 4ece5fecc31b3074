package welroren.secsignerext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathEvaluationResult;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathNodes;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XPath 1.0 expression of any result type, evaluated by the JDK's javax.xml.xpath. The JDK
 * resolves prefixes when it compiles, so the expression is compiled again whenever a prefix it
 * uses is bound otherwise in the context at hand. Variables are the node sets of the transform
 * context; the variable $here (what XPathCompiler makes of here()) is the context's root.
 */
public class XPathFilterExpression {
	private final String xpath;
	private javax.xml.xpath.XPathExpression compiled;
	private Map<String, String> compiledBindings;
	private XPathContext context;
	private TransformContext transformContext;

	/** Compiles once with every prefix bound, so that a malformed expression fails here. */
	XPathFilterExpression(String xpath) throws ParseException {
		this.xpath = xpath;
		compile(prefix -> "urn:prefix:" + prefix);
	}

	public XPathObject evaluate(XPathContext context) throws ParseException {
		return evaluate(context, null);
	}

	synchronized XPathObject evaluate(XPathContext context, TransformContext transformContext) throws ParseException {
		this.context = context;
		this.transformContext = transformContext;
		if (null == compiled || !compiledBindings.entrySet().stream().allMatch(e -> Objects.equals(e.getValue(), context.resolveNamespace(e.getKey())))) {
			Map<String, String> bindings = new HashMap<>();
			compiled = compile(prefix -> {
				String ns = context.resolveNamespace(prefix);
				bindings.put(prefix, ns);
				return ns;
			});
			compiledBindings = bindings;
		}
		
		XPathEvaluationResult<?> result;
		try {
			result = compiled.evaluateExpression(context.getContextNode().node);
		} catch (XPathExpressionException e) {
			throw new ParseException("XPath " + xpath + " could not be evaluated: " + e.getMessage(), 0);
		}
		switch (result.type()) {
		case BOOLEAN: return new XPathBoolean((Boolean) result.value());
		case NUMBER:
			// Whole numbers come back as long ones, so that count() gives "2", not "2.0".
			double d = ((Number) result.value()).doubleValue();
			return d == (long) d ? new XPathNumber((long) d) : new XPathNumber(d);
		case STRING: return new XPathString((String) result.value());
		default:
			NodeSet nodes = new NodeSet();
			for (Node n : (XPathNodes) result.value()) nodes.add(new XmlNode(n));
			return nodes;
		}
	}

	private javax.xml.xpath.XPathExpression compile(Function<String, String> namespaces) throws ParseException {
		XPath compiler = XPathFactory.newDefaultInstance().newXPath();
		compiler.setNamespaceContext(new javax.xml.namespace.NamespaceContext() {
			@Override public String getNamespaceURI(String prefix) { return namespaces.apply(prefix); }
			@Override public String getPrefix(String namespaceURI) { return null; }
			@Override public Iterator<String> getPrefixes(String namespaceURI) { return Collections.emptyIterator(); }
		});
		compiler.setXPathVariableResolver(name -> {
			if (name.getLocalPart().equals("here")) return null == context.getRoot() ? null : context.getRoot().node;
			NodeSet nodes = null == transformContext ? null : transformContext.getVariable(name.getLocalPart());
			return null == nodes ? null : nodeList(nodes);
		});
		try {
			return compiler.compile(xpath);
		} catch (XPathExpressionException e) {
			throw new ParseException("XPath " + xpath + " could not be compiled: " + e.getMessage(), 0);
		}
	}

	private static NodeList nodeList(NodeSet nodes) {
		List<Node> list = new ArrayList<>();
		for (XmlNode node : nodes) list.add(node.node);
		return new NodeList() {
			@Override public Node item(int index) { return index < list.size() ? list.get(index) : null; }
			@Override public int getLength() { return list.size(); }
		};
	}
}
