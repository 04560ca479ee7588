package org.selvarix.eca.common.messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.filter.ElementFilter;
import org.selvarix.eca.common.Namespaces;
import org.selvarix.eca.common.util.SubjectHelper;
import org.selvarix.eca.common.util.VariableBindingsXMLHelper;
import org.selvarix.eca.common.util.XMLUtils;
import org.selvarix.eca.common.variables.VariableBindings;

/**
 * <p>This class supports working with XML encoded messages for all components.
 * </p>
 * 
 */
public class MessageXMLHelper {
	
    /**
	 * @param message Document that contains an XML encoded ECA response
     * 
     * @return List of all answer parts found in the given message
     */
    public static List<Element> getAnswers(Document message){
    	// If the root itself is named answer, only the root is returned and nothing below it is
    	// searched.
    	return getParts(message.getRootElement(), "answer", Namespaces.LOG_NS);
    }
    
    /**
     * <p>Returns a SubjectHelper object which encapsulates 
     * the data that is stored in the subject element
     * of an XML encoded, ECA conform message. </p>
     * 
     * @param message Document for which subject data is needed 
     * @return SubjectHelper object for subject data lookup
     */
    public static SubjectHelper getMessageAttributes(Document message){
    	return getMessageAttributes(message.getRootElement());
    }
    
    /**
     * <p>Returns a SubjectHelper object which encapsulates 
     * the subject data of the given ECA message.</p>
     * 
     * @param messageRoot Root element of the message for which subject data is needed
     * @return SubjectHelper object for subject data lookup
     */
    @SuppressWarnings("fallthrough")
	public static SubjectHelper getMessageAttributes(Element messageRoot){    	
    	// Without a subject child, the fields come from the root attributes and default to "".
    	// With a subject child, it is split as rule#component#timestamp#salt. An empty subject
    	// gives one token, so the rule becomes "".
    	SubjectHelper attributes = new SubjectHelper();
    	String subject = messageRoot.getChildTextTrim("subject");
    	if (subject == null){
			attributes.rule = messageRoot.getAttributeValue("rule", "");
			attributes.component = messageRoot.getAttributeValue("component", "");
			attributes.timestamp = messageRoot.getAttributeValue("timestamp", "");
			attributes.salt = messageRoot.getAttributeValue("salt", "");
    	} else {
			// split drops trailing empty tokens. "r#c#" yields two tokens and "r###" only one.
			String token[] = subject.split("#");
			switch (token.length){
			case 1: break;
			// The cases fall through on purpose. "r1#c#123#s" sets salt s, timestamp 123,
			// component c, and then rule r1.
			case 4: attributes.salt = token[3];
			case 3: attributes.timestamp = token[2];
			case 2: attributes.component = token[1];
				break;
			// More than four tokens return the object without any field taken from the subject,
			// not even the rule.
			default: return attributes;
			}
			attributes.rule = token[0];
    	}
    	return  attributes;
    }
    
    /**
     * A null message is logged to standard output and gives null.
     */
    public static Element getRequestElement(Document message){
    	if (message!=null){
        	return getPart(message.getRootElement(), "request");
    	} else {
    		System.out.println("MessageXMLHelper: Found an empty message!");
    		return null;
    	}
    }

    public static Element getResultPart(Element answer){
    	return getPart(answer, "result", Namespaces.LOG_NS);
    }
 
    public static Element getEventPart(Element request){
    	return getPart(request, "event");
    }
    
    public static Element getQueryPart(Element request){
    	return getPart(request, "query");
    }
    
    public static Element getTestPart(Element request){
    	return getPart(request, "test");
    }
    
    public static Element getActionPart(Element request){
    	return getPart(request, "action");
    }
    
    /**
     * Gives null when no variable-bindings element in the LOG namespace is found at or below the
     * element.
     */
    public static VariableBindings getVariableBindings(Element element){
    	Element root = getPart(element, "variable-bindings", Namespaces.LOG_NS);
    	if (root==null){
    		return null;
    	} else {
    		return VariableBindingsXMLHelper.toVariableBindings(root);	
    	}
    }
    
    public static Element getPart(Element root, String name){
    	return getPart(root, name, null);
    }
    
    /**
     * Gives the first match in document order, or null when there is none.
     */
    public static Element getPart(Element root, String name, Namespace namespace){
    	List<Element> parts = getParts(root, name, namespace);
    	if (parts.size()>0){
        	return parts.get(0);
    	} else {
    		return null;
    	}
    }
    
    @SuppressWarnings("unchecked") 
    public static List<Element> getParts(Element root, String name, Namespace namespace){
    	List<Element> result = new ArrayList<Element>();
    	// The root name is compared case-insensitively and without its namespace. Descendants must
    	// match the name exactly, and match the namespace too when one is given. A null namespace
    	// matches any namespace.
    	if (root.getName().equalsIgnoreCase(name)){
    		result.add(root);
    		return result;
    	} else {
        	Iterator<Element> descendants;
        	if (namespace !=null){
        		descendants = root.getDescendants(new ElementFilter(name, namespace));
        	} else {
        		descendants = root.getDescendants(new ElementFilter(name));
        	}
        	while (descendants.hasNext()){
        		result.add(descendants.next());
        	}
    		return result;
    	}
    }
    
	/**
	 * This is the inverse of getMessageAttributes. Null fields are skipped with their separator,
	 * so a null component followed by a set timestamp gives "rule#ts", which parses back as the
	 * component. Empty strings still add a "#".
	 */
	private static void insertSubject(Element root, SubjectHelper attributes){
    	StringBuffer subject = new StringBuffer();
    	subject.append(attributes.rule);
    	if(attributes.component!=null){
    		subject.append("#");
    		subject.append(attributes.component);
    	}
    	if(attributes.timestamp!=null){
    		subject.append("#");
    		subject.append(attributes.timestamp);
    	}
    	if(attributes.salt!=null){
    		subject.append("#");
    		subject.append(attributes.salt);
    	}
    	root.addContent(new Element("subject").setText(subject.toString()));
    }
    

    /**
     * <p>Generates a request document containing the subject, a copy of the
     * given component part and the given variable bindings.
     * </p>  
     * 
     * @param attributes	Subject helper object which contains the data for filling the subject
     * @param componentPart	Element containing specific content related to the API component
     * @param bindings	Variable bindings relating to the component part, may be <code>null</code>
     * @return Document containing the XML encoded request message
     */
	public static Document generateRequest(SubjectHelper attributes, Element componentPart, VariableBindings bindings){ 
    	Document requestDoc = new Document();
    	Element root = new Element("request");
    	requestDoc.setRootElement(root);
    	insertSubject(root, attributes);
		// Cloned so the caller's element keeps its parent. JDOM refuses to add an element that
		// already has one.
    	root.addContent((Element)componentPart.clone());
    	if (bindings !=null ) VariableBindingsXMLHelper.insertBindingsIntoElement(bindings, root);
    	return requestDoc;
    }
    
    /**
     * <p>Generates an empty Answers document in correspondence to the subject of the given request document.
     * </p>  
     * 
     * @param requestDoc	Request document for which answers will be generated as reply
     * @return New document containing an empty, but initialised response element
     */
    public static Document generateAnswers(Document requestDoc){    
    	return generateAnswers(getMessageAttributes(requestDoc));
    }
    
    /**
     * <p>Generates an empty Answers document for the specified request.
     * </p>  
     * 
     * @param attributes	Subject helper object which contains the data for filling the subject
     * @return New document containing an empty, but initialised response element
     */
    public static Document generateAnswers(SubjectHelper attributes){    	
    	Document answer = new Document();
    	Element root = new Element("response");
    	answer.setRootElement(root);
    	insertSubject(root, attributes);
    	return answer;
    }
    
    /**
     * <p>Adds a new Answer element containing the given content 
     * (result value and variable bindings) in the given response document:
     * <pre>
     * 	  &lt;response&gt;
     * 		&lt;subject&gt; ... request id... &lt;/subject&gt;
     * 		&lt;answer&gt;
     * 		  ... resultValue as content in XML document... 
     * 		  ... bindings as content in XML document...
     * 		&lt;/answer&gt;	
     *    &lt;/response&gt;    
     * </pre>
     * Results can be of three different types:
     * <ul>
     * <li>Content: single JDOM content which gets added as child of the new answer element
     * <li>List: various JDOM content elements which get added as children
     * <li>Object: any java object to be string-ified. The string value will be inserted as text content
     *  </ul>
     * Variable bindings can be <code>null</code>.
     * </p>
     *  
     * @param answerDocument	Document to which the new answer should be added (must have a root element).
     * @param resultValue		Result value to be inserted into the new Answer 
     * @param bindings			Variable bindings to be added
     */
    @SuppressWarnings("unchecked") 
    public static void addAnswer(Document answerDocument, Object resultValue, VariableBindings bindings){
    	Element root = answerDocument.getRootElement();
    	// The first answer goes directly under the root. A second answer moves the existing one
    	// into a new answers element appended to the root. Later answers join that answers
    	// element. Only children in the LOG namespace are looked for.
    	Element answers = root.getChild("answers", Namespaces.LOG_NS);
    	if (answers == null){
        	Element singleAnswer = root.getChild("answer", Namespaces.LOG_NS);
        	if (singleAnswer != null){
            	answers = new Element("answers", Namespaces.LOG_NS);
            	// Must be detached before re-adding, because JDOM rejects content that has a
            	// parent.
            	singleAnswer.detach();
            	answers.addContent(singleAnswer);
        		root.addContent(answers);
        	} else {
        		answers = root;
        	}
    	}    	
    	Element answer = new Element("answer", Namespaces.LOG_NS);
    	answers.addContent(answer);
    	if (resultValue!=null){
        	Element result = new Element("result", Namespaces.LOG_NS);
        	if (resultValue instanceof List){
        		// Every list item must be JDOM Content. Each item is cloned, so the source stays
        		// in place.
        		List<Content> list = (List<Content>)resultValue;
        		for (Content c : list) {
        			result.addContent((Content)c.clone());
				}
        	} else if (resultValue instanceof Content){
        		result.addContent((Content)((Content)resultValue).clone());
        	} else {
            	// Any other object is stored as its String.valueOf text.
            	result.setText(String.valueOf(resultValue));
        	}
        	answer.addContent(result);
    	}
    	if (bindings!= null) VariableBindingsXMLHelper.insertBindingsIntoElement(bindings, answer);
    }
    
    @SuppressWarnings("unchecked")
    public static Document toAnswerDocument(SubjectHelper attributes, String answer) {
    	// Null or blank input gives an empty response for the given subject.
    	if (answer != null) answer = answer.trim();
    	if (answer == null || answer.length() == 0){
    		return MessageXMLHelper.generateAnswers(attributes);
    	} else {
    		Document answersDoc = XMLUtils.toDocument(answer);
			if (answersDoc == null){
				// try to wrap the given string into a temporary root element
				Document tmpDoc = XMLUtils.toDocument("<root>"+answer+"</root>");
				if (tmpDoc != null){
					answersDoc = MessageXMLHelper.generateAnswers(attributes);
					List<Content> content = tmpDoc.getRootElement().getContent();
					boolean sameType = true;
					Class type = null;
	    			// The reference class is that of the first item, even when that item is
	    			// whitespace text. A differing item is ignored only when it is whitespace
	    			// text.
	    			for (Content c : content){
	    			    if (type==null) type = c.getClass();
	    				if (!c.getClass().equals(type)){
	    					if (c instanceof Text) {
	    						Text tmpText = (Text)c;	
	    						if (tmpText.getTextTrim().length() == 0){
	    							continue;
	    						}
	    					}
	    					sameType = false;
	    					break;
	    				}
	    			}
	    				
	    			if (sameType){
		    			for (Content c : content){
		    				if (c instanceof Text) {
	    						Text tmpText = (Text)c;	
	    						if (tmpText.getTextTrim().length() == 0){
	    							continue;
	    						}
	    					}
	    			    	// Same-type items each become a separate answer, and whitespace text
	    			    	// is skipped. "<a/><b/>" gives two answers.
	    			    	MessageXMLHelper.addAnswer(answersDoc, c , null);
		    			}
	    			} else {
	    	    		// Mixed content goes into one answer holding all items, whitespace
	    	    		// included.
	    	    		MessageXMLHelper.addAnswer(answersDoc, content , null);	    				
		    		}
    
				} else {
					answersDoc = MessageXMLHelper.generateAnswers(attributes);
					// Input that cannot be parsed even when wrapped is stored as a text result.
					MessageXMLHelper.addAnswer(answersDoc, answer, null);
				}
			}
			Element root = answersDoc.getRootElement();
			String rootName = root.getName();
			// A parsed document whose root is not response becomes a single answer holding a copy
			// of that root. Documents built above already have a response root.
			if (!rootName.equals("response")){
				answersDoc = MessageXMLHelper.generateAnswers(attributes);
				MessageXMLHelper.addAnswer(answersDoc, root, null);
			}
			return answersDoc;
    	}
    }

}
