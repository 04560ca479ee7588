package org.selvarix.eca.common.registry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.selvarix.eca.common.messages.GRHRequest;
import org.selvarix.eca.common.messages.Response;
import org.selvarix.eca.common.util.Logger;
import org.selvarix.eca.common.util.XMLUtils;
import org.selvarix.eca.common.variables.Tuple;
import org.selvarix.eca.common.variables.VariableBinding;

/**
 * This class is used for (ECA) language processors which can be used by the GRH.
 * 
 * This class acts as an abstraction layer for the different kinds of
 * processors, and is used by the GRH when talking to other
 * components.
 */
public abstract class LanguageProcessorWrapper {    
        
    protected Logger logger;
    
    public abstract String getURL();
    
    public void setLogger(Logger logger) {
    	this.logger = logger;
    }
    
    public abstract String init();
    
    public abstract boolean canHandleMultipleTuples();
    
    public abstract boolean canHandleVariables();
    
    public abstract boolean canHandleJoinVariables();
    
    public abstract Response process(GRHRequest req);

	/**
	 * The element is serialized, substituted as text and parsed again. A bound value's markup is
	 * escaped first, so the value is read back as text and cannot change the element's structure.
	 */
	protected Element replaceVarsInElement(Element el, Tuple tuple, String how) {		
		String eleAsString = XMLUtils.toString(el);		
		Document doc = XMLUtils.toDocument(replaceVarsInString(eleAsString, tuple, how, true));		
		return doc.getRootElement();
	}

	protected String replaceVarsInString(String content, Tuple tuple, String how) {
		return replaceVarsInString(content, tuple, how, false);
	}

	/**
	 * @param escape whether content is serialized XML, into which each value goes as text
	 */
	private String replaceVarsInString(String content, Tuple tuple, String how, boolean escape) {
		for (VariableBinding binding : tuple.getBindings()) {
			String varname = binding.getName();
			String value = binding.stringValue();
			System.out.print("Variable: " + varname + " , " + value);
			if (escape) value = value.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
			// Only "parentheses-and-dollar" wraps the name, so binding x matches "{$x}". Any other
			// mode matches the bare name. The mode must not be null.
			if (how.equalsIgnoreCase("parentheses-and-dollar")) {
				varname = "{$" + varname + "}";
			}
			if (content.indexOf(varname) > -1) {
				// Quoting makes both name and value literal, so regex or "$" characters are copied
				// as they are. Every occurrence is replaced; for example "{$x}+{$x}" with x=5
				// becomes "5+5".
				content = content.replaceAll(Pattern.quote(varname), Matcher.quoteReplacement(value));				
			}			
		}
		return content;
	}
}
