/*
 * The library's example: looks the query language up in the registry, sends a query to the
 * service for each of its two tasks and an opaque GET, and prints each response.
 *
 * Run: java -cp <the library and its libraries> example/Example.java REGISTRY_URL
 */

import org.jdom.Element;
import org.selvarix.eca.common.messages.GRHRequest;
import org.selvarix.eca.common.registry.NativeLanguageProcessor;
import org.selvarix.eca.common.registry.OpaqueHttpLanguageProcessor;
import org.selvarix.eca.common.registry.ServiceRegistry;
import org.selvarix.eca.common.rules.LanguageElement;
import org.selvarix.eca.common.util.Logger;
import org.selvarix.eca.common.util.VariableBindingsXMLHelper;
import org.selvarix.eca.common.util.XMLUtils;

/**
 * Runs the library end to end against a live registry: ServiceRegistry finds which service
 * implements each task for the xq language, and a NativeLanguageProcessor built on that service
 * URI is initialised and handed a GRHRequest. The request carries a subject, a query element and
 * variable bindings, and the Response it returns is printed. One Logger is shared by every
 * processor. The last request needs no task lookup, because OpaqueHttpLanguageProcessor takes its
 * target URI and method from the opaque element itself.
 */
public class Example {

	/**
	 * Two tuples bind Year, to 1999 and 2005. The log prefix must map to the URI of
	 * Namespaces.LOG_NS, because toVariableBindings reads only tuple and variable children in that
	 * namespace.
	 */
	static final String BINDINGS = "<log:variable-bindings xmlns:log=\"http://www.selvarix.org/eca/log#\">"
			+ "<log:tuple><log:variable name=\"Year\">1999</log:variable></log:tuple>"
			+ "<log:tuple><log:variable name=\"Year\">2005</log:variable></log:tuple></log:variable-bindings>";

	public static void main(String[] args) {
		Logger logger = new Logger();
		// With no argument this throws ArrayIndexOutOfBoundsException.
		ServiceRegistry registry = new ServiceRegistry(args[0]);
		String[] tasks = { "evaluate-query", "evaluate-text" };
		for (String task : tasks) {
			String service = registry.getProcessorURI(registry.getIsImplementedBy("xq", task));
			NativeLanguageProcessor processor = new NativeLanguageProcessor(service, task, registry, logger);
			// The init result is only printed, and process is called whatever init returns.
			System.out.println("init " + task + ": " + processor.init());
			GRHRequest request = new GRHRequest();
			request.setSubject("rule1#query#1700000000#42");
			request.setElement(element("<query>//book[@year=Year]/title</query>"));
			request.setBindings(VariableBindingsXMLHelper.toVariableBindings(element(BINDINGS)));
			System.out.println("Response of " + task + ":\n" + processor.process(request));
		}
		Element opaque = element("<opaque uri=\"" + registry.getProcessorUriFor("xq")
				+ "/search\" method=\"get\">q=Title</opaque>");
		OpaqueHttpLanguageProcessor processor = new OpaqueHttpLanguageProcessor(new LanguageElement(opaque), logger);
		GRHRequest request = new GRHRequest();
		request.setSubject("rule1#opaque#1700000000#42");
		request.setBindings(VariableBindingsXMLHelper.toVariableBindings(element(
				"<log:variable-bindings xmlns:log=\"http://www.selvarix.org/eca/log#\"><log:tuple>"
				+ "<log:variable name=\"Title\">ECA</log:variable></log:tuple></log:variable-bindings>")));
		System.out.println("Response of the opaque GET:\n" + processor.process(request));
	}

	static Element element(String xml) {
		return XMLUtils.toDocument(xml).getRootElement();
	}
}
