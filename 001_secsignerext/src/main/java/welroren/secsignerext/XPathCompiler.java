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
}
