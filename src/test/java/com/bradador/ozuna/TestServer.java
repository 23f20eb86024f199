package com.bradador.ozuna;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** An HTTP server on the port the playlists name (127.0.0.1:8765), answering each path with the
  * body and type the test gives it; while {@link #hold} is set, it answers nothing until the
  * latch opens. */
class TestServer implements AutoCloseable {

	private final HttpServer server;
	private final Map<String, String[]> pages = new HashMap<>();
	volatile CountDownLatch hold;

	TestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", exchange -> {
			CountDownLatch latch = hold;
			try {
				if (latch != null) latch.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			String[] page = pages.get(exchange.getRequestURI().getPath());
			if (page == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = page[1].getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", page[0]);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	TestServer page(String path, String type, String body) {
		pages.put(path, new String[] { type, body });
		return this;
	}

	@Override
	public void close() {
		if (hold != null) hold.countDown();
		server.stop(0);
	}
}
