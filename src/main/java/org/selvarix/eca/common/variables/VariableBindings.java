package org.selvarix.eca.common.variables;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tuples of variable bindings.
 */
public class VariableBindings implements Serializable, Cloneable {

	/**
	 * explicit serialVersionUID declaration
	 */
	private static final long serialVersionUID = 8127459863012774530L;

	private List<Tuple> tuples = new ArrayList<Tuple>();

	/**
	 * @param tuples the tuples, or null for none
	 */
	public VariableBindings(List<Tuple> tuples) {
		if (tuples != null) this.tuples.addAll(tuples);
	}

	public List<Tuple> getTuples() {
		return tuples;
	}

	/**
	 * Gives an empty tuple when there is none.
	 */
	public Tuple getFirstTuple() {
		if (tuples.isEmpty()) return new Tuple();
		return tuples.get(0);
	}

	/**
	 * Binds the variable in every tuple, replacing a binding of the same name. Without any tuple
	 * it is bound in one new tuple.
	 */
	public void bindInAllTuples(VariableBinding binding) {
		if (tuples.isEmpty()) tuples.add(new Tuple());
		for (Tuple tuple : tuples) {
			tuple.bind(binding);
		}
	}

	/**
	 * A deep copy: every tuple and binding is cloned.
	 */
	@Override
	public Object clone() {
		VariableBindings copy = new VariableBindings(null);
		for (Tuple tuple : tuples) {
			copy.tuples.add((Tuple) tuple.clone());
		}
		return copy;
	}
}
