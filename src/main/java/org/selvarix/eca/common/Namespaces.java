package org.selvarix.eca.common;

import org.jdom.Namespace;

/**
 * The XML namespaces of the engine's messages and of the registry document. The prefixes are the
 * ones ServiceRegistry's XPath expressions name.
 */
public class Namespaces {

	public static final Namespace RDF_NS = Namespace.getNamespace("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");

	public static final Namespace MARS_NS = Namespace.getNamespace("mars", "http://www.selvarix.org/eca/mars#");

	public static final Namespace LSR_NS = Namespace.getNamespace("lsr", "http://www.selvarix.org/eca/lsr#");

	public static final Namespace LOG_NS = Namespace.getNamespace("log", "http://www.selvarix.org/eca/log#");

	public static final Namespace XML_NS = Namespace.XML_NAMESPACE;
}
