package welroren.secsignerext;

import org.w3c.dom.Text;

/**
 * A text node of a JDK DOM tree.
 */
public class TextNode extends XmlNode {
	public TextNode(Text text) {
		super(text);
	}

	public TextNode(String text) {
		this(newDocument().createTextNode(text));
	}

	public String getText() {
		return node.getNodeValue();
	}
}
