package org.selvarix.eca.common.messages;

import org.jdom.Document;
import org.jdom.Element;
import org.selvarix.eca.common.util.XMLUtils;

/**
 * Request to deregister a rule, carrying the rule id with the owner's name and password.
 */
public class DeregisterRuleRequest {
	
	private String id = null;
	private String owner = null;
	private String password = null;
	
	public DeregisterRuleRequest(String id, String owner, String password){
		this.id = id;
		this.owner = owner;
		this.password =password;
	}
	
	/**
	 * The rule id comes from the subject element. Each field is the trimmed text of a direct child
	 * of the root, and a missing child gives null.
	 */
	public static DeregisterRuleRequest fromString(String request){
		Document doc = XMLUtils.toDocument(request);
		Element root = doc.getRootElement();
        String id = root.getChildTextTrim("subject");
        String owner = root.getChildTextTrim("owner");
        String password = root.getChildTextTrim("password");
        return new DeregisterRuleRequest(id, owner, password);		
	}

	/**
	 * @return ID of the rule to be deregistered
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return Name of the owner of the rule to be deregistered
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * @return Password of the owner of the rule to be deregistered
	 */
	public String getPassword() {
		return password;
	}

}
