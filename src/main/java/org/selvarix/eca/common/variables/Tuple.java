package org.selvarix.eca.common.variables;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of variable bindings, kept in the order they were bound.
 */
public class Tuple implements Serializable, Cloneable {

	/**
	 * explicit serialVersionUID declaration
	 */
	private static final long serialVersionUID = -3940772461525038816L;

	private List<VariableBinding> bindings = new ArrayList<VariableBinding>();

	public List<VariableBinding> getBindings() {
		return bindings;
	}

	/**
	 * Binds the variable in this row; a binding of the same name is replaced in its place.
	 */
	public void bind(VariableBinding binding) {
		for (int i = 0; i < bindings.size(); i++) {
			if (bindings.get(i).getName().equals(binding.getName())) {
				bindings.set(i, binding);
				return;
			}
		}
		bindings.add(binding);
	}

	/**
	 * The copy holds a clone of each binding.
	 */
	@Override
	public Object clone() {
		Tuple tuple = new Tuple();
		for (VariableBinding binding : bindings) {
			tuple.bindings.add((VariableBinding) binding.clone());
		}
		return tuple;
	}
}
