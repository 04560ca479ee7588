package org.selvarix.eca.common.registry;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;
import org.selvarix.eca.common.Namespaces;
import org.selvarix.eca.common.util.FileHandling;
import org.selvarix.eca.common.util.HttpHelper;
import org.selvarix.eca.common.util.XMLUtils;

/**
 * The registry document is loaded once in the constructor. All lookups query that in-memory copy,
 * so later changes to the source are not seen.
 */
public class ServiceRegistry {

	private String registryURL;
	private Document registry;

	public ServiceRegistry(String url) {
		this.registryURL = url;
		String strRegistry;
		try {
			// Any runtime failure of the HTTP fetch falls back to a local file copy of the
			// registry.
			strRegistry = HttpHelper.get(this.registryURL);
		} catch (RuntimeException e) {
			System.out.println("*** using local LSR ***");
			strRegistry = FileHandling.getStringFromFile("/tmp/lsr-local.rdf");
		}
		this.registry = XMLUtils.toDocument(strRegistry);
	}

	public boolean isDomain(String uri) {
		Element domainDesc = null;
		try {
			// The URI is bound as an XPath variable rather than concatenated, so quotes in it
			// cannot break the expression.
			XPath xpath = XPath.newInstance("//mars:Domain[@rdf:about=$uri]");
			xpath.addNamespace(Namespaces.RDF_NS);
			xpath.addNamespace(Namespaces.MARS_NS);
			xpath.setVariable("uri", uri);
			domainDesc = (Element) xpath.selectSingleNode(registry);
			return (domainDesc != null);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Checks if a language identified by a given URI is known to MARS.
	 */
	public boolean isMarsLanguage(String uri) {
		Element langDesc = null;
		try {
			// The first element in document order with this rdf:about decides. If it is not one of
			// the listed MARS types, the result is false even when a matching language element
			// appears later.
			XPath xpath = XPath.newInstance("//*[@rdf:about=$uri]");
			xpath.addNamespace(Namespaces.RDF_NS);
			xpath.addNamespace(Namespaces.MARS_NS);
			xpath.setVariable("uri", uri);
			langDesc = (Element) xpath.selectSingleNode(registry);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if (langDesc == null) {
			return false;
		} else {
			// first choice is "mars:Language". But components are also
			// described as "ECALanguage", "QueryLanguage", "EventAlgebra",
			// "ProcessAlgebra" and "AtomicEventFormalism"
			if ((langDesc.getNamespace().equals(Namespaces.MARS_NS))
					&& (langDesc.getName().equals("Language")
							|| langDesc.getName().equals("ECALanguage")
							|| langDesc.getName().equals("QueryLanguage")
							|| langDesc.getName().equals("EventAlgebra")
							|| langDesc.getName().equals("ProcessAlgebra") 
							|| langDesc.getName().equals("AtomicEventFormalism") )) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Looks up the LSR for a service description of a service
	 * that is associated with a certain MARS
	 * language AND satisfies the given task description. 
	 * In short: Search for mars:is-implemented-by/...
	 * 
	 * @param language
	 *            the URI or shortname for the MARS language in question
	 * @param task
	 *            the task that is to be executed
	 */
	public Element getIsImplementedBy(String language, String task) {
		Element serviceDesc = null;
		try {
			// The language matches by shortname or rdf:about. The task is matched with contains(),
			// so a task name that is a substring of another task's resource also matches. The
			// first matching service is returned.
			XPath xpath = XPath
					.newInstance("//*[mars:shortname=$language or "
							+ "@rdf:about=$language]/mars:is-implemented-by/*"
							+ "[.//lsr:has-task-description/"
							+ "lsr:TaskDescription[contains(lsr:describes-task/@rdf:resource,"
							+ "$task)]]");
			xpath.addNamespace(Namespaces.RDF_NS);
			xpath.addNamespace(Namespaces.MARS_NS);
			xpath.addNamespace(Namespaces.LSR_NS);
			xpath.setVariable("task", task);
			xpath.setVariable("language", language);
			serviceDesc = (Element) xpath.selectSingleNode(registry);
			return serviceDesc;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Obtains the data from the LSR, whether a given language supports join
	 * variables or not.
	 */
	public String supportsJoinVars(String language) {
		// Returns the element's trimmed text when present, the string "false" when absent, and
		// null only on an XPath error.
		String toReturn = "false";
		try {
			XPath xpath = XPath
					.newInstance("//*[mars:shortname=$language or "
							+ "@rdf:about=$language]/mars:supports-join-variables");
			xpath.addNamespace(Namespaces.RDF_NS);
			xpath.addNamespace(Namespaces.MARS_NS);
			xpath.setVariable("language", language);
			Element joinVarsElement = (Element) xpath
					.selectSingleNode(registry);
			if (joinVarsElement != null) {
				toReturn = joinVarsElement.getTextTrim();
			}
			return toReturn;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
    public static String getLanguageFromURI(String uri) {
    	String languageCandidate = null;
    	// Keeps everything up to and including the last '#', or else the last '/'; for example
    	// "a/b#c" gives "a/b#" and "a/b/c" gives "a/b/". Returns null when neither character
    	// occurs.
    	if (uri.contains("#")) {
    		languageCandidate = uri.substring(0,uri.lastIndexOf("#") + 1);
    	} else if (uri.contains("/")) {
    		languageCandidate = uri.substring(0,uri.lastIndexOf("/") + 1);
    	}    	
    	return languageCandidate;
    }

	/**
	 * Returns the mars:hasRDF URI for a language.
	 * 
	 * @param language
	 *            the uri of the language
	 * @return related rdf uri of that language
	 */
	public String getRDFURI(String language) {
		// Absence yields the string "false", not null; null means an XPath error.
		String toReturn = "false";
		try {
			XPath xpath = XPath.newInstance("//*[mars:shortname=$language or "
					+ "@rdf:about=$language]/mars:hasRDF/@rdf:resource");
			xpath.addNamespace(Namespaces.RDF_NS);
			xpath.addNamespace(Namespaces.MARS_NS);
			xpath.setVariable("language", language);
			Attribute attribute = (Attribute) xpath.selectSingleNode(registry);
			if (attribute != null) {
				toReturn = attribute.getValue();
			}
			return toReturn;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the mars:hasStrippedDTD URI for a language.
	 * 
	 * @param language
	 *            the uri of the language
	 * @return related dtd uri of that language
	 */
	public String getStrippedDTDURI(String language) {
		String toReturn = "false";
		try {
			// Queries mars:hasStrippedDTD; getStripedDTDURI below queries the differently spelled
			// mars:hasStripedDTD.
			XPath xpath = XPath
					.newInstance("//*[mars:shortname=$language or @rdf:about=$language]/mars:hasStrippedDTD/@rdf:resource");
			xpath.addNamespace(Namespaces.RDF_NS);
			xpath.addNamespace(Namespaces.MARS_NS);
			xpath.setVariable("language", language);
			Attribute attribute = (Attribute) xpath.selectSingleNode(registry);
			if (attribute != null) {
				toReturn = attribute.getValue();
			}
			return toReturn;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the mars:hasStripedDTD URI for a language.
	 * 
	 * @param language
	 *            the uri of the language
	 * @return related dtd uri of that language
	 */
	public String getStripedDTDURI(String language) {
		String toReturn = "false";
		try {
			XPath xpath = XPath
					.newInstance("//*[mars:shortname=$language or @rdf:about=$language]/mars:hasStripedDTD/@rdf:resource");
			xpath.addNamespace(Namespaces.RDF_NS);
			xpath.addNamespace(Namespaces.MARS_NS);
			xpath.setVariable("language", language);
			Attribute attribute = (Attribute) xpath.selectSingleNode(registry);
			if (attribute != null) {
				toReturn = attribute.getValue();
			}
			return toReturn;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Element getServiceDescription(String serviceURL) {
		Element serviceDesc = null;
		try {
			// Matches any element with this rdf:about, not only service descriptions.
			XPath xpath = XPath.newInstance("//*[@rdf:about=$service]");
			xpath.addNamespace(Namespaces.RDF_NS);
			xpath.addNamespace(Namespaces.MARS_NS);
			xpath.setVariable("service", serviceURL);
			serviceDesc = (Element) xpath.selectSingleNode(registry);
			return serviceDesc;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getProcessorURI(Element serviceDescr) {
		return serviceDescr.getAttributeValue("about", Namespaces.RDF_NS);
	}

	public String getXMLBase(Element serviceDescr) {
		return serviceDescr.getAttributeValue("base", Namespaces.XML_NS);
	}

	public Element getTaskDescr(Element serviceDescr, String task) {
		Element taskDescr = null;
		try {
			// The path is relative to the given service description. Tasks match by substring, and
			// the first match wins.
			XPath xpath = XPath
					.newInstance("./lsr:has-task-description/lsr:TaskDescription[contains(lsr:describes-task/@rdf:resource,$task)]");
			xpath.addNamespace(Namespaces.RDF_NS);
			xpath.addNamespace(Namespaces.MARS_NS);
			xpath.addNamespace(Namespaces.LSR_NS);
			xpath.setVariable("task", task);
			taskDescr = (Element) xpath.selectSingleNode(serviceDescr);
			return taskDescr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getTaskURL(Element taskDescr) {
		// Requires an lsr:provided-at child; without one this throws NullPointerException.
		return taskDescr.getChild("provided-at", Namespaces.LSR_NS)
				.getAttributeValue("resource", Namespaces.RDF_NS);
	}

	public String getTaskSubjectPosition(Element taskDescr) {
		// Returns null when absent; NativeLanguageProcessor then defaults to "body".
		return taskDescr.getChildText("Subject", Namespaces.LSR_NS);
	}

	public String getTaskReplyToPosition(Element taskDescr) {
		return taskDescr.getChildText("Reply-To", Namespaces.LSR_NS);
	}

	public String getTaskVariablesAllowed(Element taskDescr) {
		String s = taskDescr.getChildText("variables", Namespaces.LSR_NS);
		// An absent lsr:variables element is reported as "0", meaning no variables.
		if (s == null) {
			return "0";
		} else {
			return s;
		}
	}

	public String getTaskInputFormat(Element taskDescr) {
		return taskDescr.getChildText("input", Namespaces.LSR_NS);
	}

	public boolean isAsynchronous(Element taskDescr) {
		// A task may list several lsr:mode children, so it can be both asynchronous and partial.
		// Values must match exactly after trimming.
		List<Element> modes = taskDescr.getChildren("mode", Namespaces.LSR_NS);
		for (Element mode : modes) {
			if (mode.getTextTrim().equals("asynchronous")) {
				return true;
			}
		}
		return false;
	}

	public boolean isPartial(Element taskDescr) {
		List<Element> modes = taskDescr.getChildren("mode", Namespaces.LSR_NS);
		for (Element mode : modes) {
			if (mode.getTextTrim().equals("partial")) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Finds the url of a component processor according to its language. This
	 * is a helper function for the GRH to get the URI of a request registration processor.
	 * 
	 * @param language
	 *            The language of the processor
	 * @return the URI of the processor, null if none found
	 */
	public String getProcessorUriFor(String language) {
		String processorUrl = null;
		try {
			XPath xpath = XPath
					.newInstance("//*[mars:shortname=$language or @rdf:about=$language]/mars:is-implemented-by/*/@rdf:about");
			xpath.addNamespace(Namespaces.RDF_NS);
			xpath.addNamespace(Namespaces.MARS_NS);
			xpath.setVariable("language", language);
			Attribute processorAttribute = (Attribute) xpath
					.selectSingleNode(registry);
			// A missing attribute throws NullPointerException here, which is caught, so "not
			// found" also returns null.
			processorUrl = processorAttribute.getValue();
			return processorUrl;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the service description for Domain Brokers which support a
	 * certain domain.
	 * 
	 * @param domain
	 *            The domain that is searched for.
	 * @return The service description of the suitable domain broker. Null if
	 *         none found.
	 */
	public Element getDomainBrokerSD(String domain) {
		Element serviceDescr = null;
		try {
			XPath xpath = XPath
					.newInstance("//mars:DomainBroker[mars:supports-domain=$domain]");
			xpath.addNamespace(Namespaces.MARS_NS);
			xpath.addNamespace(Namespaces.LSR_NS);
			xpath.setVariable("domain", domain);
			serviceDescr = (Element) xpath.selectSingleNode(registry);
			return serviceDescr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the event broker of a certain domain.
	 */
	public String getEventBrokerURL(String domain) {
		String brokerURL = null;
		Element serviceDescr = getDomainBrokerSD(domain);
		Element taskDescr=null;
		if (serviceDescr != null ) {
			// "handle-event" is matched by substring, as in getTaskDescr.
			taskDescr = getTaskDescr(serviceDescr, "handle-event");
		}
		if (taskDescr != null) {
			brokerURL = getTaskURL(taskDescr);
		}
		
		// A relative URL is resolved against xml:base the same way as in
		// NativeLanguageProcessor.init().
		if (brokerURL != null && !brokerURL.startsWith("http://") && !brokerURL.startsWith("https://")) {
			String xmlbase = getXMLBase(serviceDescr);
			brokerURL = xmlbase + brokerURL;
		}
		
		return brokerURL;
	}
	
    public String getRegistryURL() {
    	return this.registryURL;
    }
}
