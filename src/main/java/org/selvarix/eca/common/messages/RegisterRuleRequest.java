/*
 * Parses a rule registration message, taking the last child element of the request as the rule
 * text.
 */
package org.selvarix.eca.common.messages;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.selvarix.eca.common.rules.Rule;
import org.selvarix.eca.common.util.XMLUtils;

public class RegisterRuleRequest {
	
	private Rule rule;
	
	public RegisterRuleRequest(Rule rule){
		this.rule = rule;
	}
	
	public static RegisterRuleRequest fromString(String request){
		Document doc = XMLUtils.toDocument(request);
		Element root = doc.getRootElement();
		// the last child of the request element is taken as the rule
        @SuppressWarnings("unchecked")
		List<Element> children = root.getChildren();
        // A request root without child elements makes the index -1, so the get throws.
        Element ruleElement = children.get(children.size()-1);
        Rule rule = new Rule(null, XMLUtils.toString(ruleElement));
        return new RegisterRuleRequest(rule);
	}

	public Rule getRule() {
		return rule;
	}

}
