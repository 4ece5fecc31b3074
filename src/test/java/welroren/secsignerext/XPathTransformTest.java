/*
 * Checks the XPath and XPath Filter 2.0 transforms and the XPath evaluator under them on small
 * parsed documents. parse yields a namespace-aware DOM, transformElement picks its first
 * ds:Transform, and run feeds the whole document's node set through a transform with a fresh
 * TransformContext. names renders the resulting NodeSet as one space-separated string in iteration
 * order, so a single comparison checks both membership and order. Transforms are built both from a
 * Transform element and from expressions, and markup serializes what toElement writes so the
 * element can be compared as text.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Map;
import java.util.StringJoiner;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XMLDSig XPath and XPath Filter 2.0 transforms, and XPath numbers, on small documents.
 */
class XPathTransformTest {

	static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
	static final String FILTER2 = "http://www.w3.org/2002/06/xmldsig-filter2";

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness getElementsByTagNameNS finds nothing and prefixed names such
		// as ds:Signature carry no namespace.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	static XmlElement transformElement(Document doc) {
		return new XmlElement((Element) doc.getElementsByTagNameNS(DSIG, "Transform").item(0));
	}

	/** The node names of the set, attributes with '@'. */
	static String names(NodeSet nodes) {
		StringJoiner names = new StringJoiner(" ");
		// DOM holds namespace declarations as attributes, so they show up as entries like
		// @xmlns:ds.
		for (XmlNode n : nodes) names.add((n.node.getNodeType() == org.w3c.dom.Node.ATTRIBUTE_NODE ? "@" : "") + n.node.getNodeName());
		return names.toString();
	}

	static String markup(XmlElement element) throws Exception {
		StringWriter out = new StringWriter();
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		// Leaving out the declaration makes the output just the element's own markup.
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.transform(new DOMSource(element.node), new StreamResult(out));
		return out.toString();
	}

	static NodeSet run(Transform transform, Document doc) throws ParseException {
		TransformInput input = new TransformInput(doc);
		// The document's full node set is the starting set, and the fresh context holds no
		// variables and no stored start set.
		return transform.transform(input, input.getNodeSet(), new TransformContext());
	}

	/**
	 * The Transform lies inside the Signature its expression excludes, the enveloped case.
	 */
	static final String ENVELOPED = "<doc xmlns:ds='" + DSIG + "'><a>1</a><ds:Signature><ds:SignedInfo>"
		+ "<ds:Transform Algorithm='http://www.w3.org/TR/1999/REC-xpath-19991116'><ds:XPath>not(ancestor-or-self::ds:Signature)</ds:XPath></ds:Transform>"
		+ "</ds:SignedInfo></ds:Signature><b>2</b></doc>";

	@Test
	void xpathTransformDropsTheSignature() throws Exception {
		Document doc = parse(ENVELOPED);
		// Everything outside the Signature subtree remains, including the xmlns:ds declaration on
		// doc.
		assertEquals("#document doc @xmlns:ds a #text b #text", names(run(new XPathTransform(transformElement(doc), "ds"), doc)));

		// Built from the expression, with a prefix of its own for the signature namespace.
		XPathTransform built = new XPathTransform("not(ancestor-or-self::dsig:Signature)", "dsig");
		// The expression's dsig prefix reaches the signature namespace although the document
		// writes it as ds.
		assertEquals("#document doc @xmlns:ds a #text b #text", names(run(built, doc)));
		// toElement writes Transform and XPath under the prefix given to the constructor, with the
		// XPath transform's Algorithm.
		assertEquals("<dsig:Transform Algorithm=\"http://www.w3.org/TR/1999/REC-xpath-19991116\">"
			+ "<dsig:XPath>not(ancestor-or-self::dsig:Signature)</dsig:XPath></dsig:Transform>", markup(built.toElement()));
	}

	@Test
	void filter2StepsIntersectSubtractAndUnite() throws Exception {
		// Steps run in order: keep the body subtree, drop the nearest Signature above the f:XPath
		// element that here() gives plus the note, then add the title subtree back.
		Document doc = parse("<doc><head><title>T</title></head><body><p>x</p><note>n</note>"
			+ "<ds:Signature xmlns:ds='" + DSIG + "'><ds:Transform Algorithm='" + FILTER2 + "' xmlns:f='" + FILTER2 + "'>"
			+ "<f:XPath Filter='intersect'>//body</f:XPath>"
			+ "<f:XPath Filter='subtract'>here()/ancestor::dsig:Signature[1] | //note</f:XPath>"
			+ "<f:XPath Filter='UNION'>//title</f:XPath>"
			+ "</ds:Transform></ds:Signature></body></doc>");
		// 'UNION' in capitals is accepted; the result is title and its text, then body, p and its
		// text.
		assertEquals("title #text body p #text", names(run(new Filter2Transform(transformElement(doc), "ds"), doc)));

		Map<String, String> ns = Map.of("dsig-xpath", FILTER2);
		// The map supplies the prefix that toElement gives each XPath element, and markup shows
		// each one declaring it itself.
		Filter2Transform built = new Filter2Transform(new XPathFilterStep[] {
			new XPathFilterStep("intersect", "//body", ns), new XPathFilterStep("subtract", "//note", ns) }, "ds");
		// Body subtree minus the note: body, p and p's text.
		assertEquals("body p #text", names(run(built, parse("<doc><title>T</title><body><p>x</p><note>n</note></body></doc>"))));
		assertEquals("<ds:Transform Algorithm=\"" + FILTER2 + "\">"
			+ "<dsig-xpath:XPath xmlns:dsig-xpath=\"" + FILTER2 + "\" Filter=\"intersect\">//body</dsig-xpath:XPath>"
			+ "<dsig-xpath:XPath xmlns:dsig-xpath=\"" + FILTER2 + "\" Filter=\"subtract\">//note</dsig-xpath:XPath></ds:Transform>",
			markup(built.toElement()));
	}

	@Test
	void startSetVariablesPrefixesAndErrors() throws Exception {
		Document doc = parse("<doc xmlns:x='urn:1'><x:i/><b xmlns:x='urn:2'><x:i/></b><c/></doc>");
		TransformInput input = new TransformInput(doc);
		TransformContext context = new TransformContext();
		context.setInput(input);
		// b's subtree becomes the stored start set for the input that setInput registered.
		context.setVariable("DepthFirstList", new XmlNode(doc.getElementsByTagName("b").item(0)).getNodeSet());
		context.setVariable("extra", new XmlNode(doc.getElementsByTagName("c").item(0)).getNodeSet());
		// The stored start set is taken for its own input; variables of the context reach "/" expressions.
		Filter2Transform filter = new Filter2Transform(new XPathFilterStep[] { new XPathFilterStep("union", "/doc/c[false()] | $extra", null) }, "ds");
		// The start set is b's subtree; /doc/c[false()] is empty, so $extra alone adds c.
		assertEquals("b @xmlns:x x:i c", names(filter.transform(input, input.getNodeSet(), context)));
		// With a different TransformInput the stored set is passed over and the given full set is
		// used; c is already in it.
		assertEquals("#document doc @xmlns:x x:i b @xmlns:x x:i c", names(filter.transform(new TransformInput(doc), input.getNodeSet(), context)));

		// An unbound prefix takes the declaration in scope at each node.
		assertEquals("x:i x:i", names(run(new XPathTransform("self::x:i", "ds"), doc)));
		// y is declared nowhere, so compiling fails with a message naming y.
		ParseException unbound = assertThrows(ParseException.class, () -> run(new XPathTransform("self::y:i", "ds"), doc));
		assertTrue(unbound.getMessage().contains("y"), unbound.getMessage());

		// here() is the element holding the expression, not a word in a literal; plain XPath does not know it.
		XPathContext here = new XPathContext(input, 1, 1, new XmlNode(doc.getElementsByTagName("c").item(0)), new NamespaceContext());
		// The node given to XPathContext is what here() returns; the quoted 'here()' stays plain
		// text, giving "here()c".
		assertEquals("here()c", XPathCompiler.compileFilter("concat('here()', local-name(here()))").evaluate(here).toStringValue().toString());
		// The plain expression compiler answers null for here() rather than throwing.
		assertEquals(null, XPathCompiler.tryCompileExpression("here()"));
		assertThrows(ParseException.class, () -> XPathCompiler.compileExpression("//b["));
		assertThrows(ParseException.class, () -> new XPathTransform("not(", "ds"));
		assertThrows(ParseException.class, () -> new XPathFilterStep("except", "//b", null));
		// A Transform element with no XPath child is refused.
		assertThrows(ParseException.class, () -> new XPathTransform(new XmlElement("ds", "Transform"), "ds"));
	}

	@Test
	void xpathNumbers() throws Exception {
		Document doc = parse("<doc><p>2</p><p>7</p></doc>");
		// No node is given for here().
		XPathContext context = new XPathContext(new TransformInput(doc), 1, 1, null, new NamespaceContext());
		XPathNumber count = (XPathNumber) XPathCompiler.compileFilter("count(//p)").evaluate(context);
		XPathNumber half = (XPathNumber) XPathCompiler.compileFilter("1 div 2").evaluate(context);

		// count 2 is integral and written without a fraction.
		assertEquals("2", count.toStringValue().toString());
		// 2 plus 1 div 2, i.e. 2 + 0.5.
		assertEquals("2.5", count.add(half).toStringValue().toString());
		// Division gives a double, written the Java way.
		assertEquals("3.0", new XPathNumber(6).divide(count).toStringValue().toString());
		// 7 mod 2 gives 1, written without a fraction.
		assertEquals("1", new XPathNumber(7).mod(count).toStringValue().toString());
		// '<' and '=' with a string compare numbers.
		assertTrue(count.compare(new XPathString(" 10 "), 0).booleanValue());
		// "2.0" is taken as the number 2.
		assertTrue(count.compare(new XPathString("2.0"), 9).booleanValue());
		// Against a boolean the number 2 counts as true.
		assertTrue(count.compare(new XPathBoolean(true), 9).booleanValue());
		// The p nodes have string values "2" and "7", and the first equals count.
		assertTrue(count.matchesNodeSet(XPathCompiler.compileExpression("//p").evaluate(context)).booleanValue());
		// "x" gives NaN as a number, which is false as a boolean.
		assertFalse(new XPathString("x").toNumber().toBoolean().booleanValue());
		// mod by zero throws rather than giving NaN.
		assertThrows(ArithmeticException.class, () -> count.mod(new XPathNumber(0)));
	}
}
