/*
 * Represents a response message either as a list of answers or as raw XML content, parsed by
 * fromString or fromElement and written back by toString. Answers are read from a single answer
 * child or from an answers wrapper, both in the LOG namespace, and toString writes the same two
 * shapes. splitResponses turns a multi-answer response into one response per answer, each sharing
 * the reply-to and subject.
 */
package org.selvarix.eca.common.messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.selvarix.eca.common.Namespaces;
import org.selvarix.eca.common.util.VariableBindingsXMLHelper;
import org.selvarix.eca.common.util.XMLUtils;

public class Response {
	
	private String replyto = null;
	private String subject = null;
	/**
	 * Starts empty rather than null, so toString adds an empty text node unless setText(null) was
	 * called.
	 */
	private String text = "";
	/**
	 * Stays null for text and element responses, and splitResponses and getVariableUsageInfo treat
	 * null as no answers.
	 */
	private List<Answer> answers = null;
	private Element xmlcontent = null;

	public Response(){
	}

	public Response(String replyto, String subject, List<Answer> answers){
		this.replyto = replyto;
		this.subject = subject;
		this.answers = answers;
	}
	
	public Response(String replyto, String subject, Answer answer){
		this(replyto, subject, new ArrayList<Answer>());
		// The delegated constructor has already set a fresh list, so this add cannot hit null.
		answers.add(answer);
	}
	
	public Response(String replyto, String subject, String text){
		this.replyto=replyto;
		this.subject=subject;
		this.text=text;
	}
	
	public Response(String replyto, String subject, Element elem){
		this.replyto=replyto;
		this.subject=subject;
		this.xmlcontent=elem;
	}	
	
	public static Response fromString(String strResponse){
		Document doc = XMLUtils.toDocument(strResponse);
		if (doc == null) return null;
		Element root = doc.getRootElement();
		return fromElement(root);
	}
	
	public static Response fromElement(Element root){
		String replyto = root.getChildTextTrim("reply-to");
		String subject = root.getChildTextTrim("subject");
		Element xmlcontent = null;
		List<Answer> answers = new ArrayList<Answer>();
		// A direct answer child wins, so an answers wrapper that is also present is ignored.
		if (root.getChild("answer", Namespaces.LOG_NS)!=null){
        	answers.add(Answer.fromElement(root.getChild("answer", Namespaces.LOG_NS)));
		} else if (root.getChild("answers", Namespaces.LOG_NS)!=null){
        	@SuppressWarnings("unchecked")
    		List<Element> answerElements = root.getChild("answers", Namespaces.LOG_NS).getChildren("answer", Namespaces.LOG_NS);
			for (Element answerElement : answerElements) {
				answers.add(Answer.fromElement(answerElement));
			}
		} else {
			// no answers: the last child is kept as XML content
        	@SuppressWarnings("unchecked")
			List<Element> children = root.getChildren();
			// A root with no child elements makes the index -1, and the get throws.
			xmlcontent = children.get(children.size()-1);
			return new Response(replyto, subject, xmlcontent);
		}
		return new Response(replyto, subject, answers);
	}
	
	@Override
	public String toString(){
		Document doc = new Document();
		Element root = new Element("response");
		doc.setRootElement(root);
	    root.addContent(new Element("subject").setText(subject));
	    // Only the subject, the text and the answers are written; xmlcontent is not part of the
	    // output.
	    if (text!=null) root.addContent(text);
	    Element answersElement = root;
		// One answer sits directly under the root, and two or more go inside an answers element,
		// the form fromElement reads back.
		if (answers != null){
			if (answers.size()>1){
				answersElement = new Element("answers", Namespaces.LOG_NS);
				root.addContent(answersElement);
			}
		    for (Answer answer : answers) {					
		    	Element answerElement = new Element("answer", Namespaces.LOG_NS);
	    		Element result = answer.getResultElement();
    			// Cloned so the answer's own result element is not moved into this document.
    			if (result!=null) answerElement.addContent((Element)result.clone());
    			VariableBindingsXMLHelper.insertBindingsIntoElement(answer.getBindings(), answerElement);
		    	answersElement.addContent(answerElement);
			}
		}
	    return XMLUtils.toString(doc);
	}
	
	public Collection<Response> splitResponses(){
		if (this.answers == null){
			return null;
		} else {
			List<Response> responses = new ArrayList<Response>();
			for (Answer answer : answers){
				// Each part gets a new one-element list but shares the same Answer object, so a
				// change to it shows in both responses.
				responses.add(new Response(replyto, subject, answer));
			}
			return responses;
		}
	}
	
	public String getReplyTo(){
		return this.replyto;
	}

	public String getSubject(){
		return this.subject;
	}
	
	public void setSubject(String s){
		this.subject=s;
	}
	
	public List<Answer> getAnswers(){
		return this.answers;
	}
	
	public void setAnswers(List<Answer> answers){
		this.answers = answers;
	}
	
	public Element getXMLContent() {
		return xmlcontent;
	}
	
	public Element getVariableUsageInfo(){
		if (answers == null || answers.isEmpty()){
			return null;
		} else {
			Element e = answers.get(0).getResultElement();
			if (e==null || e.getChildren().isEmpty()){
				return null;
			} else {
				// Only the first answer is examined; later answers are ignored even when the first
				// has no child element.
				return (Element)e.getChildren().get(0);
			}
		}
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
