package welroren.secsignerext;

import org.w3c.dom.Node;

/**
 * What a reference hands to its transforms: a document (or the node a same-document URI names).
 * It is the context node of the filter expressions, and its node set is the starting set.
 */
public class TransformInput extends XmlNode {
	public TransformInput(Node node) {
		super(node);
	}
}
