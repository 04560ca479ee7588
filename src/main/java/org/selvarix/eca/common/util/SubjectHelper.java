package org.selvarix.eca.common.util;

import org.jdom.Element;
import org.selvarix.eca.common.messages.MessageXMLHelper;

/**
 * The parts of a message subject, rule#component#timestamp#salt. A field is null until set.
 */
public class SubjectHelper {

	public String rule = null;
	public String component = null;
	public String timestamp = null;
	public String salt = null;

	public SubjectHelper() {
	}

	/**
	 * Reads the subject as MessageXMLHelper.getMessageAttributes reads a subject element; a null
	 * subject gives rule "".
	 */
	public static SubjectHelper fromString(String subject) {
		Element root = new Element("message");
		root.addContent(new Element("subject").setText(subject));
		return MessageXMLHelper.getMessageAttributes(root);
	}
}
