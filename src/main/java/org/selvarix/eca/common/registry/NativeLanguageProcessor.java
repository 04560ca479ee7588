package org.selvarix.eca.common.registry;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.selvarix.eca.common.messages.GRHRequest;
import org.selvarix.eca.common.messages.MessageXMLHelper;
import org.selvarix.eca.common.messages.Response;
import org.selvarix.eca.common.rules.LanguageElement;
import org.selvarix.eca.common.util.HttpHelper;
import org.selvarix.eca.common.util.Logger;
import org.selvarix.eca.common.util.SubjectHelper;
import org.selvarix.eca.common.util.VariableBindingsXMLHelper;
import org.selvarix.eca.common.util.XMLUtils;
import org.selvarix.eca.common.variables.Tuple;
import org.selvarix.eca.common.variables.VariableBindings;

/**
 * This class represents an ECA language processor for a native language
 * (that is, a processor which does not need any opaque content).
 */
public class NativeLanguageProcessor extends LanguageProcessorWrapper {
	
	private ServiceRegistry registry;
	private String url;
	private String task;
	
	private Element serviceDescr;
    private Element taskDescr;
    private String taskURL;
    private String replytoPosition;
    private String subjectPosition;
    private String inputformat;
    private String vars;
    private boolean asynchronous;
    private boolean partial;
        	
	/**
	 * Only stores its arguments; init() must run before process(), which reads the fields init()
	 * fills in.
	 */
	public NativeLanguageProcessor(String url, String task, ServiceRegistry registry, Logger logger) {
		this.url = url;
		this.task = task;
		this.registry = registry;
		this.logger = logger;
	}
	
	@Override
	public String init() {	
		this.serviceDescr = registry.getServiceDescription(url);
		if (serviceDescr == null) {
			logger.log("Service description not available for url:  " + url+ ".");
			return "ERROR: Service description not available for url:  " + url+ ".";
		}
		
		this.taskDescr = registry.getTaskDescr(serviceDescr, task);
		if (taskDescr == null) {
			logger.log("Task " + task + " not supported by service " + url + ".");
			return "ERROR: Task " + task + " not supported by service " + url + ".";
		}
		
		this.taskURL = registry.getTaskURL(taskDescr);
		if (!taskURL.startsWith("http://") && !taskURL.startsWith("https://")) {
			String xmlbase = registry.getXMLBase(serviceDescr);
			taskURL = xmlbase + taskURL;
		}		
        this.replytoPosition = registry.getTaskReplyToPosition(taskDescr);
        // A missing position defaults to "body", which puts reply-to and subject inside the
        // message root in formatHTTPRequest.
        if (replytoPosition == null) {
        	replytoPosition = "body";
        }
        this.subjectPosition = registry.getTaskSubjectPosition(taskDescr);
        if (subjectPosition == null) {
        	subjectPosition = "body";
        }
        // The registry returns "0" when nothing is declared, which makes canHandleVariables()
        // false.
        this.vars = registry.getTaskVariablesAllowed(taskDescr);
        this.asynchronous = registry.isAsynchronous(taskDescr);
		this.partial = registry.isPartial(taskDescr);
		
		String answerMode = null;
        if (asynchronous) {
         	answerMode = "asynchronous";
		    if (partial) answerMode += " and partial";
            logger.log("[NativeLgProc] send to Task URL: " + taskURL + "\n answer expected " + answerMode);
        } else {
        	logger.log("[NativeLgProc] send to Task URL: " + taskURL + "\n" + " answer expected synchronously");
        } 
		
		inputformat = registry.getTaskInputFormat(taskDescr);
		if (inputformat == null) {
			// Gives formatHTTPRequest a root element named "foo".
			inputformat = "element foo";
		}
		
		return "ok";
	}
	
	/**
	 * Formats the required XML document containing a component expression and
	 * variable bindings.
	 * 
	 * @param inputformat  info how to format message (element or simply body)
	 */
	public Document formatHTTPRequest(String inputformat, String sender, 
			String replytoPosition, String replyTo, 
			String subjectPosition, String subject, 
			Element fragment, VariableBindings bindings) {
		
		Document doc = new Document();
		
		// A processor that cannot take binding elements gets the first tuple substituted into the
		// fragment text; further tuples are not sent, nor are any without a fragment.
		if (!this.canHandleVariables() && bindings != null && fragment != null) {
			Tuple tuple = bindings.getFirstTuple();
			
			LanguageElement lgElement = new LanguageElement(fragment);					
			fragment = this.replaceVarsInElement(fragment, tuple, "as-given");
			// undo possible renaming of variables	
			if (lgElement.PossiblyRenamesVars()) {
				lgElement.unRenameVariableBindings(bindings);
			}			
		}

		if (inputformat.startsWith("element ")) {
			// 8 is the length of "element ", so "element query" yields root <query>.
			Element root = new Element(inputformat.substring(8));
			doc.setRootElement(root);
			if (sender != null) {
				root.addContent(new Element("sender").setText(sender));
			}
			// The positions must be non-null. A value other than "body" leaves that element out of
			// the document.
			if (replytoPosition.equals("body")) {
				root.addContent(new Element("reply-to").setText(replyTo));
			}
			if (subjectPosition.equals("body")) {
				root.addContent(new Element("subject").setText(subject));
			}	
			if (fragment != null) {
				// Cloned because a JDOM element can have only one parent; adding the original
				// would conflict with its current parent.
				root.addContent((Content)fragment.clone());
			}
			if (bindings != null && this.canHandleVariables()) {
				VariableBindingsXMLHelper.insertBindingsIntoElement(bindings, root);
			}
			
		} else if (inputformat.equals("item")) {
			// With "item" and no fragment, the document has no root element.
			if (fragment != null) {
			    doc.setRootElement((Element)fragment.clone());
			}
		} else {
			// default: element "foo"
			Element root = new Element("foo");
			if (fragment != null) {
			   root.addContent((Element)fragment.clone());
			}
		    doc.setRootElement(root);
		}			
		return doc;		
	}
		
	@Override
	public String getURL() {
		return this.url;
	}
	
	@Override
	public boolean canHandleJoinVariables() {
		return false;
	}
	
	@Override
	public boolean canHandleVariables() {
		// Variables are accepted when the value is unset, "1" or "*"; any other value, including
		// "0", rejects them.
		if (this.vars == null || vars.equals("1") || vars.equals("*")) {
			// variables can be passed as XML elements
			return true;
		} else {
            return false;
		}
	}

	@Override
	public boolean canHandleMultipleTuples() {
		// Only "*" or an unset value allows several tuples; "1" allows variables but a single
		// tuple.
		if (this.vars == null || vars.equals("*")) {
			// multiple tuples can be passed as XML elements
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public Response process(GRHRequest req) {
		String result;
		
		Element fragment = null;
		LanguageElement lgElement = null;
		
		VariableBindings bindings = req.getBindings();		
		
		// the request may come without an XML fragment
		if (req.getElement() != null) {			
			fragment = req.getElement();
			lgElement = new LanguageElement(fragment);
			
			if (lgElement.isAtomic()) {
				// one occurence of the language element has to be extracted
				fragment = lgElement.getAtomicSpecification();				
			}
		}

		// clone bindings or fragment only if partial, asynchronous answers
		// may deliver result fragments, otherwise not needed
		VariableBindings copyBindings = bindings;
		Element copyFragment = fragment;
		// formatHTTPRequest may un-rename the bindings in place, so the request's own objects are
		// kept intact when partial answers can arrive later.
		if (this.asynchronous && this.partial) {
			if (bindings != null) {
				copyBindings = (VariableBindings)bindings.clone();
			}
			if (fragment != null) {
				copyFragment = (Element)fragment.clone();
			}
		}
		
		final Document doc = formatHTTPRequest(this.inputformat, 
				req.getSender(), this.replytoPosition, req.getReplyTo(), 
				this.subjectPosition, req.getSubject(), copyFragment, copyBindings);	
		
		String commMode ="synchronous";
		if (this.asynchronous) {
			commMode = "asynchronous";
			if (this.partial) commMode += " partial";
		}
		
		logger.log("[NativeLgProc] sent to task url: " + taskURL + "\n subject: " + req.getSubject()
				+ "; " + commMode + "\n" + XMLUtils.toString(doc));
		
		// The caller gets an empty response at once. The POST result and any failure in the thread
		// are never seen by the caller.
		if (this.asynchronous) {
			// return empty response and send the request in a thread
			
			new Thread() {
				@Override
				public void run() {
					HttpHelper.post(taskURL, XMLUtils.toString(doc));			
				}
			}.start();
			
			return new Response("", req.getSubject(), commMode);
		}
		
		result = HttpHelper.post(taskURL, XMLUtils.toString(doc));		
		
		// A null or blank reply yields null rather than an empty Response; callers must handle
		// null.
		if (result == null || result.trim().length() == 0) {
			// no answers returned
			return null;
		}

		// get subject that was sent in the GRHRequest
		SubjectHelper sh = SubjectHelper.fromString(req.getSubject());			
		
		Document answersMessage = MessageXMLHelper.toAnswerDocument(sh, result);
		return Response.fromElement(answersMessage.getRootElement());
	}
}
