package org.selvarix.eca.common.variables;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Content;
import org.selvarix.eca.common.util.XMLUtils;

/**
 * Implementation of a variable binding containing XML
 */
public class XMLVariableBinding extends VariableBinding {

	/**
	 * explicit serialVersionUID declaration
	 */
	private static final long serialVersionUID = 2463314849638872116L;
	/**
	 * The list passed to the constructor is kept as is, not copied, and getValue returns it
	 * directly.
	 */
	private List<Content> content;
	
	/**
	 * Creates a new XMLVariableBinding
	 * @param name name of the variable
	 * @param content content of the variable
	 */
	public XMLVariableBinding(String name, List<Content> content) {
		super(name);
		this.content = content;
	}
	
	@Override
	public Object getValue() {
		return content;
	}
	
	@Override
	public String stringValue() {
		return XMLUtils.toString(content, true);
	}
	
	@Override
	public Comparable typedValue(String type) {
		return "foo"; // TODO: should return some value compatible with type??
	}
		
    /**
     * @return string representation
     */
    @Override
    public String toString() {
        return "xml: " +  stringValue();
    }

	@Override
	public int hashCode() {
		// Hashing and equality both use the serialised XML, so equal bindings always share a hash.
		// Each call serialises the content again.
		return stringValue().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || !(obj instanceof XMLVariableBinding)) {
			return false;
		}
		XMLVariableBinding other = (XMLVariableBinding) obj;
		// Two bindings are equal when their names match and their content serialises to the same
		// text, even if the nodes are distinct objects.
		return this.name.equals(other.name) && this.stringValue().equals(other.stringValue());
	}

	@Override
	public Object clone() {
		// Each node is cloned, so the copy shares no nodes with this binding.
		List<Content> list = new ArrayList<Content>();
		for(Content c: content) {
			list.add((Content)c.clone());
		}
		return new XMLVariableBinding(getName(), list);
	}
}
