package com.nd.smartcan.datalayer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A loopback HTTP server for tests: answers every request through the given responder and keeps
 * the requests it received.
 */
public class TestServer {

	/** One received request. */
	public static class Request {
		public String method;
		public String uri;
		public String body;
		public HttpExchange exchange;
	}

	/** Gives the status and body for a request. */
	public interface Responder {
		Object[] respond(Request request);
	}

	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private final HttpServer mServer;
	public volatile Responder responder;

	public TestServer(Responder theResponder) throws IOException {
		responder = theResponder;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			Request request = new Request();
			request.method = exchange.getRequestMethod();
			request.uri = exchange.getRequestURI().toString();
			request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			request.exchange = exchange;
			requests.add(request);
			Object[] answer = responder.respond(request);
			byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		mServer.start();
	}

	/** The base url, such as http://127.0.0.1:PORT */
	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}
}
