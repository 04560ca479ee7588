package org.selvarix.eca.common.variables;

import java.io.Serializable;

/**
 * A variable's name and its value.
 */
public abstract class VariableBinding implements Serializable, Cloneable {

	/**
	 * explicit serialVersionUID declaration
	 */
	private static final long serialVersionUID = 6251087390410347219L;

	protected String name;

	public VariableBinding(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Gives the binding another name, as when a renamed variable takes its rule name back.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public abstract Object getValue();

	public abstract String stringValue();

	@SuppressWarnings("rawtypes")
	public abstract Comparable typedValue(String type);

	@Override
	public abstract Object clone();
}
