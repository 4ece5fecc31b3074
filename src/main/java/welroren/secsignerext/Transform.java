package welroren.secsignerext;

import java.text.ParseException;

/**
 * One XMLDSig transform of a reference: turns the node set it gets into the one it hands on, and
 * writes itself as a Transform element with the signature's prefix.
 */
public abstract class Transform {
	private final String prefix;

	protected Transform(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}

	/** An empty Transform element; subclasses add the algorithm and its parameters. */
	public XmlElement toElement() throws ParseException {
		return new XmlElement(prefix, "Transform");
	}

	public abstract NodeSet transform(TransformInput input, NodeSet nodes, TransformContext context) throws ParseException;

	public abstract String getName();

	public abstract int getType();
}
