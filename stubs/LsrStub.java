/*
 * Stand-in for the servers the library talks to: the registry server, which serves the registry
 * document, and the language services, which evaluate rule parts. It evaluates nothing.
 * GET /lsr.rdf serves stubs/lsr.rdf; any other GET answers with the query string it received;
 * any POST answers with the body it received.
 *
 * Run from the project's root: java stubs/LsrStub.java PORT (listens on 127.0.0.1 only).
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LsrStub {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", LsrStub::answer);
		server.start();
		System.out.println("LsrStub listening on 127.0.0.1:" + args[0]);
	}

	private static void answer(HttpExchange exchange) throws IOException {
		byte[] body;
		if (exchange.getRequestMethod().equals("POST")) {
			body = exchange.getRequestBody().readAllBytes();
		} else if (exchange.getRequestURI().getPath().equals("/lsr.rdf")) {
			body = Files.readAllBytes(Paths.get("stubs/lsr.rdf"));
		} else {
			String query = exchange.getRequestURI().getRawQuery();
			body = (query == null ? "" : query).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
