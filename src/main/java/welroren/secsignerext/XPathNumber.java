/*
 * Implements the XPath number type, holding either a long or a double; each constructor sets
 * exactly one of them. Arithmetic stays in long when both sides are longs and in double when both
 * are doubles; mixed operands are widened to double, and divide always works in double. Equality
 * and ordering all go through compareValue, and comparisons against booleans and strings convert
 * the other side before comparing.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class XPathNumber extends XPathObject {
	/**
	 * Exactly one of these two fields is non-null, and every method branches on which one.
	 */
	private Long longValue;
	private Double doubleValue;
	
	public XPathNumber(long value) {
		longValue = value;
	}
	
	public XPathNumber(double value) {
		doubleValue = value;
	}

	@Override
	public XPathString toStringValue() {
		if (null == longValue) return new XPathString(doubleValue.toString());
		return new XPathString(longValue.toString());
	}

	@Override
	public XPathBoolean toBoolean() {
		// NaN and zero are false; for example, 0.5 gives true.
		if (null == longValue) return new XPathBoolean(doubleValue.isNaN() == false && doubleValue != 0.0);
		return new XPathBoolean(longValue != 0);
	}

	@Override
	public XPathNumber toNumber() {
		return this;
	}

	@Override
	public XPathBoolean matchesNodeSet(NodeSet nodeSet) {
		for (XmlNode node : nodeSet) {
			// Each node's string form is parsed as a number and compared by value, so a node
			// holding "3" matches the long 3.
			XPathString nodeValue = new XPathString(node.toString());
			if (nodeValue.toNumber().equals(this)) return new XPathBoolean(true);
		}
		
		return new XPathBoolean(false);
	}
	
	// Operators: 0 '<', 1 '>', 2 '<=', 3 '>=', 9 '=', 10 '!='
	@Override
	public XPathBoolean compare(XPathBoolean right, int operator) throws ParseException {
		switch (operator) {
		case 9:
		case 10:
			// For = and != both sides are compared as booleans: 2 = true yields true because 2 is
			// non-zero.
			boolean equality = toBoolean().booleanValue() == right.booleanValue();
			boolean isEqualsOperator = (operator == 9);
			boolean matches = (isEqualsOperator == equality);
			return new XPathBoolean(matches);
		default:
			// Ordering operators convert the boolean to a number and continue in the numeric
			// overload.
			return compare(right.toNumber(), operator);
		}
	}
	
	@Override
	public XPathBoolean compare(XPathNumber right, int operator) throws ParseException {
		switch (operator) {
		case 9:
		case 10:
			// Equality uses compareValue, so the long 2 equals the double 2.0 after widening.
			boolean equality = equals(right);
			boolean isEqualsOperator = (operator == 9);
			boolean matches = (isEqualsOperator == equality);
			return new XPathBoolean(matches);
		}
		
		int r = compareValue(right);
		switch (operator) {
		case 0: return new XPathBoolean(r < 0);
		case 1: return new XPathBoolean(r > 0);
		case 2: return new XPathBoolean(r <= 0);
		case 3: return new XPathBoolean(r >= 0);
		}
		
		// Only codes 0 to 3, 9 and 10 are valid; any other code reaches this exception.
		throw new ParseException("Illegal operator type " + operator + " for comparison.", 0);
	}
	
	@Override
	public XPathBoolean compare(XPathString right, int operator) throws ParseException {
		switch (operator) {
		case 9:
		case 10:
			return compare(right.toNumber(), operator);
		default:
			return compare(right.toNumber(), operator);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return compareValue(obj) == 0;
	}
	
	public int compareValue(Object obj) {
		// A non-number compares as 1, so equals returns false for it.
		if (!(obj instanceof XPathNumber)) return 1;
		
		XPathNumber objNum = (XPathNumber) obj;
		// Double.compareTo treats NaN as equal to itself and greater than every other value, and
		// -0.0 as less than 0.0.
		if (objNum.doubleValue != null && doubleValue != null) return doubleValue.compareTo(objNum.doubleValue);
		if (objNum.longValue != null && longValue != null) return longValue.compareTo(objNum.longValue);
		
		// Mixed kinds are compared as doubles, so a long above 2^53 can compare equal to a nearby
		// double.
		Double val0 = (doubleValue == null) ? longValue.doubleValue() : doubleValue;
		Double val1 = (objNum.doubleValue == null) ? objNum.longValue.doubleValue() : objNum.doubleValue;
		
		return val0.compareTo(val1);
	}

	public XPathNumber add(XPathNumber right) {
		if (right.doubleValue != null && doubleValue != null) return new XPathNumber(doubleValue + right.doubleValue);
		else if (right.longValue != null && longValue != null) return new XPathNumber(longValue + right.longValue);
		
		double val0 = (doubleValue == null) ? longValue.doubleValue() : doubleValue;
		double val1 = (right.doubleValue == null) ? right.longValue.doubleValue() : right.doubleValue;
		
		return new XPathNumber(val0 + val1);
	}

	public XPathNumber subtract(XPathNumber right) {
		if (right.doubleValue != null && doubleValue != null) return new XPathNumber(doubleValue - right.doubleValue);
		else if (right.longValue != null && longValue != null) return new XPathNumber(longValue - right.longValue);
		
		double val0 = (doubleValue == null) ? longValue.doubleValue() : doubleValue;
		double val1 = (right.doubleValue == null) ? right.longValue.doubleValue() : right.doubleValue;
		
		return new XPathNumber(val0 - val1);
	}

	public XPathNumber divide(XPathNumber right) {
		// Both sides become doubles, so the longs 7 and 2 give 3.5, and dividing by zero gives
		// Infinity or NaN instead of throwing.
		double val0 = (doubleValue == null) ? longValue.doubleValue() : doubleValue;
		double val1 = (right.doubleValue == null) ? right.longValue.doubleValue() : right.doubleValue;
		
		return new XPathNumber(val0 / val1);
	}

	public XPathNumber mod(XPathNumber right) {
		if (right.doubleValue != null && doubleValue != null) return new XPathNumber(doubleValue % right.doubleValue);
		else if (right.longValue != null && longValue != null) return new XPathNumber(longValue % right.longValue);
		
		double val0 = (doubleValue == null) ? longValue.doubleValue() : doubleValue;
		double val1 = (right.doubleValue == null) ? right.longValue.doubleValue() : right.doubleValue;
		
		return new XPathNumber(val0 % val1);
	}

	public XPathNumber multiply(XPathNumber right) {
		if (right.doubleValue != null && doubleValue != null) return new XPathNumber(doubleValue * right.doubleValue);
		if (right.longValue != null && longValue != null) return new XPathNumber(longValue * right.longValue);
		
		double val0 = (doubleValue == null) ? longValue.doubleValue() : doubleValue;
		double val1 = (right.doubleValue == null) ? right.longValue.doubleValue() : right.doubleValue;

		return new XPathNumber(val0 * val1);
	}
	
	public long getLongValue() {
		// Unboxing a null longValue, as on a double-valued number, throws NullPointerException.
		return longValue;
	}

	@Override
	public String getTypeName() {
		return "number";
	}
}
