package welroren.secsignerext;

/**
 * An XPath string; toString() gives its text.
 */
public class XPathString extends XPathObject {
	private final String value;

	public XPathString(String value) {
		this.value = value;
	}

	@Override
	public XPathString toStringValue() {
		return this;
	}

	/** Only the empty string is false. */
	@Override
	public XPathBoolean toBoolean() {
		return new XPathBoolean(!value.isEmpty());
	}

	/**
	 * XPath's number(): digits with an optional '-' and '.', whitespace around; anything else is
	 * NaN. Whole numbers that fit give a long.
	 */
	@Override
	public XPathNumber toNumber() {
		String s = value.trim();
		if (s.matches("-?\\d{1,18}")) return new XPathNumber(Long.parseLong(s));
		if (s.matches("-?(\\d+(\\.\\d*)?|\\.\\d+)")) return new XPathNumber(Double.parseDouble(s));
		return new XPathNumber(Double.NaN);
	}

	@Override
	public String getTypeName() {
		return "string";
	}

	@Override
	public String toString() {
		return value;
	}
}
