/*
 * Sends a language element's opaque content to the element's URI over HTTP GET or POST, then turns
 * the reply into a Response. process reads the URI, method and content from the element and
 * inserts the first tuple's bindings. A binding whose name occurs in the content is substituted
 * there; any other binding is appended to the URI as a URL-encoded query parameter. For GET the
 * content also moves into the query string. The reply is wrapped in an answer document tagged with
 * the request's subject.
 */
package org.selvarix.eca.common.registry;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.selvarix.eca.common.messages.GRHRequest;
import org.selvarix.eca.common.messages.MessageXMLHelper;
import org.selvarix.eca.common.messages.Response;
import org.selvarix.eca.common.rules.LanguageElement;
import org.selvarix.eca.common.util.HttpHelper;
import org.selvarix.eca.common.util.Logger;
import org.selvarix.eca.common.util.SubjectHelper;
import org.selvarix.eca.common.util.XMLUtils;
import org.selvarix.eca.common.variables.Tuple;
import org.selvarix.eca.common.variables.VariableBinding;

/**
 * This class represents a processor for opaque HTTP languages.
 */
public class OpaqueHttpLanguageProcessor extends LanguageProcessorWrapper {

	/**
	 * The element supplies the target URI, the HTTP method and the body template for every
	 * request.
	 */
	private LanguageElement opaque;
	
	public OpaqueHttpLanguageProcessor(LanguageElement opaque, Logger logger) {
		this.opaque = opaque;
		this.logger = logger;
	}
	
	@Override
	public String init() {
		return "ok";
	}
	
	@Override
	public String getURL() {
		return this.opaque.getUri();
	}
	
	/**
	 *  Returns true if this processor supports embedding MARS variables
	 *  into its opaque content.
	 */
	@Override
	public boolean canHandleVariables() {
		return true;
	}
	
	@Override
	public boolean canHandleJoinVariables() {
		// join variables are not supported for opaque
		return false;
	}
	
	@Override
	public boolean canHandleMultipleTuples() {
		// multiple tuples are not supported for opaque
		return false;
	}
	
	@Override
	public Response process(GRHRequest request) {
		String result = null;		
		
		String uri = opaque.getUri();
		String method = opaque.getMethod();
		String content = opaque.getOpaqueContent();
		logger.log("Message Body: " + content);
		
		// variables are supported; a request without bindings has none to insert
		Tuple tuple = request.getBindings() == null ? new Tuple() : request.getBindings().getFirstTuple();
		for (VariableBinding binding : tuple.getBindings()) {
			String name = binding.getName();
			String value = binding.stringValue();				
			logger.log("OpaqueProcessor: inserting variable: " + name + " , " + value);
						
			if (content.indexOf(name) > -1) {
				// variable occurs in body: replace content
				content = content.replaceAll(Pattern.quote(name), Matcher.quoteReplacement(value));																			
			} else {
				// no variable occurence found: add variable as URI parameter
				try {
				   name = URLEncoder.encode(name, "UTF-8");
				   value = URLEncoder.encode(value, "UTF-8");
				} catch (Exception e) {
					// The checked exception from encode is rethrown unchecked as an Error.
					throw new Error(e);
				}
				if (uri.indexOf('?') > -1) {
					uri += "&" + name + "=" + value;
				} else {
					uri += "?" + name + "=" + value;
				}
			}
		}
					
		// For GET the substituted content is appended unencoded after ? or & as a raw query
		// string, then cleared so no body is sent.
		if (method.equals("get")) {
			if (content.length() > 0) {
				if (uri.indexOf('?') > -1) {
					uri += "&" + content;
				} else {
					uri += "?" + content;
				}
			}
			content = null;
		}
		
		// A method other than get or post sends nothing, which leaves result null; that null still
		// goes into the answer document.
		if (method.equals("get")) {
			logger.log("[HTTP-Wrapper] Sending GET request to " + uri);
			result = HttpHelper.get(uri);
		} else if (method.equals("post")) {
			logger.log("[HTTP-Wrapper] Sending POST request to " + uri + " with content:\n" + content);
			result = HttpHelper.post(uri, content);					
		}
		
		if (result != null && result.length() > 0) {
			logger.log("[HTTP-Wrapper] got response: " + result);	
		}
					
		SubjectHelper sh = SubjectHelper.fromString(request.getSubject());			
		Document answersMessage = MessageXMLHelper.toAnswerDocument(sh, result);
		logger.log(XMLUtils.toString(answersMessage));												
		return Response.fromElement(answersMessage.getRootElement());
	}

}
