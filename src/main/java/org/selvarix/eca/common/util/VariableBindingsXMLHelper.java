package org.selvarix.eca.common.util;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Content;
import org.jdom.Element;
import org.selvarix.eca.common.Namespaces;
import org.selvarix.eca.common.variables.Tuple;
import org.selvarix.eca.common.variables.VariableBinding;
import org.selvarix.eca.common.variables.VariableBindings;
import org.selvarix.eca.common.variables.XMLVariableBinding;

/**
 * Writes variable bindings as XML and reads them back:
 * <pre>
 *   &lt;log:variable-bindings&gt;
 *     &lt;log:tuple&gt;
 *       &lt;log:variable name="X"&gt; ... the value's nodes ... &lt;/log:variable&gt;
 *     &lt;/log:tuple&gt;
 *   &lt;/log:variable-bindings&gt;
 * </pre>
 */
public class VariableBindingsXMLHelper {

	/**
	 * Appends the bindings to the element; null bindings add nothing. The value's nodes are
	 * copied.
	 */
	@SuppressWarnings("unchecked")
	public static void insertBindingsIntoElement(VariableBindings bindings, Element element) {
		if (bindings == null) return;
		Element bindingsElement = new Element("variable-bindings", Namespaces.LOG_NS);
		for (Tuple tuple : bindings.getTuples()) {
			Element tupleElement = new Element("tuple", Namespaces.LOG_NS);
			for (VariableBinding binding : tuple.getBindings()) {
				Element variable = new Element("variable", Namespaces.LOG_NS);
				variable.setAttribute("name", binding.getName());
				for (Content c : (List<Content>) binding.getValue()) {
					variable.addContent((Content) c.clone());
				}
				tupleElement.addContent(variable);
			}
			bindingsElement.addContent(tupleElement);
		}
		element.addContent(bindingsElement);
	}

	/**
	 * Reads a log:variable-bindings element.
	 */
	@SuppressWarnings("unchecked")
	public static VariableBindings toVariableBindings(Element bindingsElement) {
		List<Tuple> tuples = new ArrayList<Tuple>();
		for (Element tupleElement : (List<Element>) bindingsElement.getChildren("tuple", Namespaces.LOG_NS)) {
			Tuple tuple = new Tuple();
			for (Element variable : (List<Element>) tupleElement.getChildren("variable", Namespaces.LOG_NS)) {
				tuple.bind(getVariableBinding(variable));
			}
			tuples.add(tuple);
		}
		return new VariableBindings(tuples);
	}

	/**
	 * Gives the binding named by the element's name attribute, holding copies of its child nodes.
	 */
	@SuppressWarnings("unchecked")
	public static VariableBinding getVariableBinding(Element element) {
		List<Content> content = new ArrayList<Content>();
		for (Content c : (List<Content>) element.getContent()) {
			content.add((Content) c.clone());
		}
		return new XMLVariableBinding(element.getAttributeValue("name"), content);
	}
}
