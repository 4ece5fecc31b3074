package welroren.secsignerext;

import java.util.HashMap;

/**
 * Prefix to namespace URI bindings given to an XPath evaluation.
 */
public class NamespaceContext {
	private final HashMap<String, String> namespaces = new HashMap<>();

	/** Binds the prefix, replacing an earlier binding. */
	public void add(String prefix, String namespaceUri) {
		namespaces.put(prefix, namespaceUri);
	}

	/** The URI bound to the prefix, or null. */
	public String lookup(String prefix) {
		return namespaces.get(prefix);
	}
}
