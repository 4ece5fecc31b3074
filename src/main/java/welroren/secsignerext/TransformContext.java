/*
 * Shares state across the transforms of one run: named node sets, plus the input they were
 * computed for, which Filter2Transform compares by identity before trusting its "DepthFirstList"
 * variable.
 */
package welroren.secsignerext;

import java.util.HashMap;

public class TransformContext {
	private HashMap<String, NodeSet> variables;
	private TransformInput input;
	
	public TransformContext() {
		variables = new HashMap<String, NodeSet>();
	}

	public void setVariable(String name, NodeSet nodeSet) {
		variables.put(name, nodeSet);
	}
	
	/**
	 * An unknown name returns null, which callers treat as "not cached".
	 */
	public NodeSet getVariable(String name) {
		return variables.get(name);
	}

	public void setInput(TransformInput input) {
		this.input = input;
	}

	public TransformInput getInput() {
		return input;
	}
}
