/*
 * Collects the fields of an outgoing request, and toXML serializes the sender, reply-to, subject,
 * request part and bindings into a request document. The element field must be set before toXML is
 * called, since it is read without a null check.
 */
package org.selvarix.eca.common.messages;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.selvarix.eca.common.util.VariableBindingsXMLHelper;
import org.selvarix.eca.common.util.XMLUtils;
import org.selvarix.eca.common.variables.VariableBindings;

public class GRHRequest {
	
	private String sender = null; 
	private String subject = null;
	private String replyTo = null;
	private String serviceURL = null;
	private String task = null;
	private String text = null;
	/**
	 * Request part; when it is named Atomic, toXML sends its last child instead.
	 */
	private Element element = null;
	private VariableBindings bindings = null;
	
	public GRHRequest(){
	}
	
	public String toXML(String subjectPosition, String replyToPosition, String wrapped){
		Document doc = new Document();
		Element root = new Element("request");
		doc.setRootElement(root);
		if (sender!=null){
			root.addContent(new Element("sender").setText(sender));
		}
		// Reply-to and subject are written only when their position argument is "body"; for
		// example, subjectPosition "body" with replyToPosition "header" yields a subject element
		// but no reply-to element.
		if ("body".equals(replyToPosition)){
			root.addContent(new Element("reply-to").setText(replyTo));
		}
		if ("body".equals(subjectPosition)){
			root.addContent(new Element("subject").setText(subject));
		}
		Element requestPart = this.element;
		// for atomic parts only the last child is sent
		if ("Atomic".equals(requestPart.getName())){
			List<Element> children = requestPart.getChildren();
			// An Atomic element without child elements makes the index -1, and the get throws.
			requestPart = children.get(children.size()-1);
		}
		// Cloned so the part keeps its parent. JDOM refuses to add an element that already has one.
		root.addContent((Element)requestPart.clone());
		// Bindings are appended after the request part, so they come last in the document.
		if (bindings!=null) VariableBindingsXMLHelper.insertBindingsIntoElement(bindings, root);
		return XMLUtils.toString(doc);
	}
	
	public VariableBindings getBindings() {
		return bindings;
	}
	public void setBindings(VariableBindings bindings) {
		this.bindings = bindings;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public Element getElement() {
		return element;
	}
	
	public void setElement(Element element) {
		this.element = element;
	}
	public String getTask() {
		return task;
	}
	public void setTask(String task) {
		this.task = task;
	}
	public String getServiceURL() {
		return serviceURL;
	}
	public void setServiceURL(String url) {
		this.serviceURL = url;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getReplyTo() {
		return replyTo;
	}
	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}
	public String getSender() {
		return sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}
	

}
