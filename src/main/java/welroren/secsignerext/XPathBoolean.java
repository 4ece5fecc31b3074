/*
 * Wraps a fixed boolean as an XPath value, with its conversions to string and number and its own
 * type name.
 */
package welroren.secsignerext;

/**
 * An XPath boolean.
 */
public class XPathBoolean extends XPathObject {
	private final boolean value;

	public XPathBoolean(boolean value) {
		this.value = value;
	}

	public boolean booleanValue() {
		return value;
	}

	@Override
	public XPathString toStringValue() {
		// String.valueOf gives "true" or "false", the same words XPath's string() uses.
		return new XPathString(String.valueOf(value));
	}

	@Override
	public XPathBoolean toBoolean() {
		return this;
	}

	/** true is 1, false is 0. */
	@Override
	public XPathNumber toNumber() {
		return new XPathNumber(value ? 1L : 0L);
	}

	@Override
	public String getTypeName() {
		return "boolean";
	}
}
