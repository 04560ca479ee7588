/*
 * Runs ServiceRegistry and both language processors against an HttpServer on a free loopback port,
 * started before each test and stopped after it. The server returns the registry text for GET
 * /lsr.rdf and echoes a POST body or a GET query string. It queues every other request, so a
 * processor's answer holds exactly what it sent and next shows how it was sent. Tests may edit lsr
 * before building a registry, because the handler reads the field on each request.
 */
package org.selvarix.eca.common.registry;

import static org.junit.Assert.*;
import static org.selvarix.eca.common.messages.MessagesTest.bindings;
import static org.selvarix.eca.common.messages.MessagesTest.names;
import static org.selvarix.eca.common.messages.MessagesTest.root;
import static org.selvarix.eca.common.messages.MessagesTest.show;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.selvarix.eca.common.messages.GRHRequest;
import org.selvarix.eca.common.messages.MessageXMLHelper;
import org.selvarix.eca.common.messages.Response;
import org.selvarix.eca.common.rules.LanguageElement;
import org.selvarix.eca.common.util.Logger;
import org.selvarix.eca.common.util.XMLUtils;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the registry and the processors against a server that, like stubs/LsrStub.java, serves
 * stubs/lsr.rdf and echoes the query string of a GET or the body of a POST.
 */
public class RegistryTest {

	static final String XQ = "http://www.selvarix.org/eca/languages/xq#";
	static final String LIBRARY = "http://www.selvarix.org/eca/domains/library";

	HttpServer server;
	String base;
	String lsr;
	/** method, URI and body of each request other than for the registry */
	BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The fixed address in the stub file is swapped for the real one, so every service URL in
		// the registry points to this server.
		lsr = new String(Files.readAllBytes(Paths.get("stubs/lsr.rdf")), "UTF-8").replace("http://127.0.0.1:8123", base);
		server.createContext("/", exchange -> {
			// A GET without a query string gives null, and so an empty reply.
			String body = exchange.getRequestURI().getRawQuery();
			if (exchange.getRequestMethod().equals("POST")) {
				body = read(exchange.getRequestBody());
			} else if (exchange.getRequestURI().getPath().equals("/lsr.rdf")) {
				body = lsr;
			}
			byte[] bytes = (body == null ? "" : body).getBytes("UTF-8");
			// For HttpServer, a length of -1 means no body; it is used when the reply is empty.
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
			// This is a reference comparison: only the registry reply is the lsr object itself, so
			// only that reply is kept out of the queue.
			if (body != lsr) received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) bytes.write(b);
		return bytes.toString("UTF-8");
	}

	String next() throws InterruptedException {
		// Waits up to five seconds and gives null if no request has arrived.
		return received.poll(5, TimeUnit.SECONDS);
	}

	static GRHRequest request(String element, String tuples) {
		GRHRequest request = new GRHRequest();
		request.setSubject("r#c#1#s");
		request.setElement(element == null ? null : root(element));
		request.setBindings(bindings(tuples));
		return request;
	}

	/**
	 * Checks that the subject came back and gives the first answer's result, which holds the
	 * echoed request.
	 */
	static Element result(Response response) {
		assertEquals("r#c#1#s", response.getSubject());
		return response.getAnswers().get(0).getResultElement();
	}

	@Test
	public void registryLooksUp() {
		ServiceRegistry registry = new ServiceRegistry(base + "/lsr.rdf");
		assertTrue(registry.isDomain(LIBRARY));
		assertFalse(registry.isDomain(XQ));
		assertTrue(registry.isMarsLanguage(XQ));
		assertFalse(registry.isMarsLanguage(LIBRARY));
		// The short name and the full URI resolve to the same service, while an unsupported task
		// gives null.
		assertEquals(base + "/xq", registry.getProcessorURI(registry.getIsImplementedBy("xq", "evaluate-text")));
		assertEquals(base + "/xq", registry.getProcessorURI(registry.getIsImplementedBy(XQ, "evaluate-query")));
		assertNull(registry.getIsImplementedBy("xq", "handle-event"));
		assertEquals("true", registry.supportsJoinVars("xq"));
		assertEquals("false", registry.supportsJoinVars("other"));
		assertEquals("http://www.selvarix.org/eca/languages/xq.rdf", registry.getRDFURI(XQ));
		assertEquals("false", registry.getRDFURI("other"));

		Element service = registry.getServiceDescription(base + "/xq");
		// The base keeps its trailing slash, so with the relative task URL query the request goes
		// to base/xq/query.
		assertEquals(base + "/xq/", registry.getXMLBase(service));
		Element task = registry.getTaskDescr(service, "evaluate-query");
		assertEquals("query", registry.getTaskURL(task));
		assertEquals("*", registry.getTaskVariablesAllowed(task));
		assertEquals("element query", registry.getTaskInputFormat(task));
		assertNull(registry.getTaskSubjectPosition(task));
		assertFalse(registry.isAsynchronous(task));
		Element broker = registry.getTaskDescr(registry.getDomainBrokerSD(LIBRARY), "handle-event");
		assertEquals("0", registry.getTaskVariablesAllowed(broker));
		assertNull(registry.getTaskDescr(service, "handle-event"));

		assertEquals(base + "/xq", registry.getProcessorUriFor("xq"));
		assertNull(registry.getProcessorUriFor("other"));
		assertEquals(base + "/broker/events", registry.getEventBrokerURL(LIBRARY));
		assertNull(registry.getEventBrokerURL("other"));
	}

	@Test
	public void registryFallsBackToLocalFile() throws Exception {
		// A socket that is opened and then closed leaves a port with no listener, so fetching the
		// registry fails. The lookup still succeeds, which shows the registry fell back to
		// /tmp/lsr-local.rdf.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		File local = new File("/tmp/lsr-local.rdf");
		Files.write(local.toPath(), lsr.getBytes("UTF-8"));
		try {
			assertTrue(new ServiceRegistry("http://127.0.0.1:" + closed.getLocalPort() + "/lsr.rdf").isDomain(LIBRARY));
		} finally {
			local.delete();
		}
	}

	@Test
	public void nativeProcessorInitNamesWhatIsMissing() {
		ServiceRegistry registry = new ServiceRegistry(base + "/lsr.rdf");
		// The missing-service message carries two spaces after the colon and ends with a period.
		assertEquals("ERROR: Service description not available for url:  " + base + "/none.",
				new NativeLanguageProcessor(base + "/none", "evaluate-query", registry, new Logger()).init());
		assertEquals("ERROR: Task handle-event not supported by service " + base + "/xq.",
				new NativeLanguageProcessor(base + "/xq", "handle-event", registry, new Logger()).init());
	}

	@Test
	public void absoluteHttpsTaskUrlsStayAsTheyAre() {
		String secure = base.replace("http:", "https:");
		// Makes the query and events task URLs absolute https URLs, which are then used as they
		// are rather than joined to the base.
		lsr = lsr.replace("\"query\"", "\"" + secure + "/query\"").replace("\"events\"", "\"" + secure + "/events\"");
		ServiceRegistry registry = new ServiceRegistry(base + "/lsr.rdf");
		assertEquals(secure + "/events", registry.getEventBrokerURL(LIBRARY));
		final List<String> logged = new ArrayList<String>();
		assertEquals("ok", new NativeLanguageProcessor(base + "/xq", "evaluate-query", registry, new Logger() {
			@Override
			public void log(String message) {
				logged.add(message);
			}
		}).init());
		assertTrue(logged.get(0).startsWith("[NativeLgProc] send to Task URL: " + secure + "/query\n"));
	}

	/**
	 * A new registry on each call picks up any edit to lsr made earlier in the test.
	 */
	Response process(String task, GRHRequest request) {
		NativeLanguageProcessor processor = new NativeLanguageProcessor(base + "/xq", task, new ServiceRegistry(base + "/lsr.rdf"), new Logger());
		assertEquals("ok", processor.init());
		return processor.process(request);
	}

	@Test
	public void nativeProcessorSendsBindingsAsElements() throws Exception {
		// The part is Atomic, so its last child, query, is what gets sent.
		Response response = process("evaluate-query", request("<Atomic><a/><query>q</query></Atomic>",
				"<tuple><variable name='X'>1</variable></tuple><tuple><variable name='X'>2</variable></tuple>"));
		assertTrue(next().startsWith("POST /xq/query <?xml"));
		Element sent = result(response).getChild("query");
		assertEquals("[reply-to, subject, query, variable-bindings]", names(sent).toString());
		// Both tuples reach the service as a bindings element.
		assertEquals("[[X=1], [X=2]]", show(MessageXMLHelper.getVariableBindings(sent)));
	}

	@Test
	public void nativeProcessorSubstitutesAndUnRenames() throws Exception {
		GRHRequest request = request("<query><rename variable='X' as='XA'/>f(XA, Y)</query>",
				"<tuple><variable name='XA'>1</variable><variable name='Y'>2</variable></tuple><tuple><variable name='XA'>3</variable></tuple>");
		Response response = process("evaluate-text", request);
		assertTrue(next().startsWith("POST /xq/text <?xml"));
		// The renamed XA and Y are replaced in the text by the first tuple's values, giving f(1,
		// 2), and no bindings element is sent.
		assertEquals("f(1, 2)", result(response).getChild("foo").getChild("query").getText());
		assertNull(MessageXMLHelper.getVariableBindings(result(response)));
		// Afterwards the request's own bindings carry the rule name X again in every tuple.
		assertEquals("[[X=1, Y=2], [X=3]]", show(request.getBindings()));

		request = request("<query><rename variable='X' as='XA'/>f(XA)</query>", "<tuple><variable name='XA'>\"<b xmlns=''>1 &amp; 2</b>\"</variable></tuple>");
		// A value that holds an element ends up in the query text as its markup.
		assertEquals("f(\"<b>1 & 2</b>\")", result(process("evaluate-text", request)).getChild("foo").getChild("query").getText());
		// With no part and an empty tuple, the sent element holds only reply-to and subject.
		assertEquals("[reply-to, subject]", names(result(process("evaluate-text", request(null, "<tuple/>"))).getChild("foo")).toString());
	}

	@Test
	public void asynchronousPartialProcessorAnswersAtOnce() throws Exception {
		// Marks the task as both asynchronous and partial in the registry text.
		lsr = lsr.replace(">synchronous<", ">asynchronous</lsr:mode><lsr:mode>partial<");
		GRHRequest request = request("<query><rename variable='X' as='XA'/>f(XA)</query>", "<tuple><variable name='XA'>1</variable></tuple>");
		Response response = process("evaluate-text", request);
		assertEquals("asynchronous partial", response.getText());
		assertNull(response.getAnswers());
		// Substitution also reaches the rename's as attribute, turning XA into 1 there.
		assertTrue(next().contains("<query><rename variable=\"X\" as=\"1\" />f(1)</query>"));
		// In this mode the bindings keep the fragment name XA.
		assertEquals("[[XA=1]]", show(request.getBindings()));
	}

	@Test
	public void opaqueProcessorSendsGetAndPost() throws Exception {
		String tuple = "<tuple><variable name='X'>1</variable><variable name='Y'>a b</variable></tuple>";
		LanguageElement get = new LanguageElement(root("<opaque uri='" + base + "/s' method='get'> q=X </opaque>"));
		// The echo returns the query string: q=X becomes q=1, and Y, which is not in the content,
		// is added URL-encoded as Y=a+b.
		assertEquals("Y=a+b&q=1", result(new OpaqueHttpLanguageProcessor(get, new Logger()).process(request(null, tuple))).getText());
		assertEquals("GET /s?Y=a+b&q=1 Y=a+b&q=1", next());
		GRHRequest unbound = request(null, "");
		unbound.setBindings(null);
		// Without bindings, the trimmed content is sent unchanged.
		assertEquals("q=X", result(new OpaqueHttpLanguageProcessor(get, new Logger()).process(unbound)).getText());
		assertEquals("GET /s?q=X q=X", next());

		// The uri and method attributes are found even in another namespace. The posted body gets
		// X replaced, and Y is appended to the URI's existing query after &.
		LanguageElement post = new LanguageElement(root("<o:opaque xmlns:o='urn:o' o:uri='" + base + "/s?z=0' o:method='post'>&lt;x>X&lt;/x></o:opaque>"));
		assertEquals("<x>1</x>", XMLUtils.toString(result(new OpaqueHttpLanguageProcessor(post, new Logger()).process(request(null, tuple))).getChild("x")));
		assertEquals("POST /s?z=0&Y=a+b <x>1</x>", next());
	}
}
