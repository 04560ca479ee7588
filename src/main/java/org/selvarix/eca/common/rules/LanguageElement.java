package org.selvarix.eca.common.rules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.selvarix.eca.common.util.XMLUtils;
import org.selvarix.eca.common.variables.Tuple;
import org.selvarix.eca.common.variables.VariableBinding;
import org.selvarix.eca.common.variables.VariableBindings;

/**
 * Wraps one part of a rule: an event, query, test or action element.
 */
public class LanguageElement {

	private Element element;

	public LanguageElement(Element element) {
		this.element = element;
	}

	public boolean isAtomic() {
		return "Atomic".equals(element.getName());
	}

	/**
	 * @return the last child element of an Atomic part
	 */
	@SuppressWarnings("unchecked")
	public Element getAtomicSpecification() {
		List<Element> children = element.getChildren();
		return children.get(children.size() - 1);
	}

	/**
	 * @return the uri attribute of an opaque part, in any namespace
	 */
	public String getUri() {
		return XMLUtils.getAttributeValueAnyNS(element, "uri");
	}

	/**
	 * @return the method attribute of an opaque part, in any namespace
	 */
	public String getMethod() {
		return XMLUtils.getAttributeValueAnyNS(element, "method");
	}

	public String getOpaqueContent() {
		return element.getTextTrim();
	}

	/**
	 * A part calls a rule variable by another name with a child
	 * &lt;rename variable="rule name" as="fragment name"/&gt; in any namespace.
	 */
	public boolean PossiblyRenamesVars() {
		return !getRenamings().isEmpty();
	}

	/**
	 * Gives each binding named by an as value its variable name back, in every tuple and in place.
	 */
	public void unRenameVariableBindings(VariableBindings bindings) {
		Map<String, String> renamings = getRenamings();
		for (Tuple tuple : bindings.getTuples()) {
			for (VariableBinding binding : tuple.getBindings()) {
				String variable = renamings.get(binding.getName());
				if (variable != null) binding.setName(variable);
			}
		}
	}

	/**
	 * @return the rule name of each variable by the name the fragment uses
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> getRenamings() {
		Map<String, String> renamings = new HashMap<String, String>();
		for (Element child : (List<Element>) element.getChildren()) {
			if (child.getName().equals("rename")) {
				renamings.put(XMLUtils.getAttributeValueAnyNS(child, "as"),
						XMLUtils.getAttributeValueAnyNS(child, "variable"));
			}
		}
		return renamings;
	}
}
