/*
 * Holds one answer of a response: an optional result element and optional variable bindings, read
 * from an answer element by fromElement and turned back into bindings on demand. The result can be
 * bound to a caller-chosen variable name, either merged into every tuple of the bindings or used
 * as a filter that keeps the bindings only when the result text matches.
 */
package org.selvarix.eca.common.messages;

import org.jdom.Element;
import org.selvarix.eca.common.Namespaces;
import org.selvarix.eca.common.util.VariableBindingsXMLHelper;
import org.selvarix.eca.common.variables.VariableBinding;
import org.selvarix.eca.common.variables.VariableBindings;

public class Answer {
	
	private Element result = null;
	private VariableBindings bindings = null;
	
	
	public Answer(){
		
	}
	
	public Answer(Element result, VariableBindings bindings){
		if (result !=null){
			// Cloned so the answer owns a detached copy and the caller's element stays in its
			// tree; the bindings, by contrast, are kept by reference.
			this.result = (Element) result.clone();
		}
		this.bindings = bindings;
	}
	
	public static Answer fromElement(Element answerElement){
		Element result = answerElement.getChild("result", Namespaces.LOG_NS);
 		Element bindingsElement = answerElement.getChild("variable-bindings", Namespaces.LOG_NS);
		VariableBindings bindings = null;
		if (bindingsElement!=null){
			bindings = VariableBindingsXMLHelper.toVariableBindings(bindingsElement);		
		}
		return new Answer(result, bindings);
	}
	
	public VariableBinding getResultAsBinding(String variableName){
		if (variableName != null && result!=null){
			// Writes the name onto the stored result element itself, so a later call with another
			// name overwrites it.
			result.setAttribute("name", variableName);
			return VariableBindingsXMLHelper.getVariableBinding(result);
		}
		return null;
	}
	
	public VariableBindings getBindings(){
		return this.bindings;
	}
	
	public VariableBindings getBindingsWithResult(String varname){
		VariableBindings bindings = this.getBindings();
		if (bindings==null) bindings = new VariableBindings(null);
		if (varname!=null && hasFunctionalResult()){
			bindings.bindInAllTuples(getResultAsBinding(varname));
		}
		return bindings;
	}
	
	public VariableBindings getBindingsIfResult(String value){
		VariableBindings bindings = this.getBindings();
		if (bindings==null) bindings=new VariableBindings(null);
		// Compares the untrimmed result text, and a null value never matches, which gives empty
		// bindings.
		if (hasFunctionalResult() && result.getText().equals(value)){
			return bindings;
		} else {
			return new VariableBindings(null);	
		}
	}
	
	public void setBindings(VariableBindings bindings){
		this.bindings=bindings;
	}
	
	public Element getResultElement(){
		return this.result;
	}
	
	public void setResultElement(Element result){
		this.result = result;	
	}
	
	public boolean hasFunctionalResult(){
		if (result != null) return true;
		else return false;
	}
	
}
