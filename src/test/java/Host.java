import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: starts Browser in MicroEmulator without a window, waits for its screens and serves
 * pages on 127.0.0.1.
 */
public final class Host {
	/** The body of the last request that the server took. */
	static volatile String lastBody;

	static void start() throws Exception {
		if (Core.canvas == null) {
			Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Browser"});
		}
		waitFor(BrowserCanvas.class);
	}

	static Displayable current() {
		return Core.midlet.display.getCurrent();
	}

	/** Polls the current screen until it is of the type, for at most five seconds. */
	static Displayable waitFor(Class type) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			if ((Core.midlet != null) && type.isInstance(current())) {
				return current();
			}
			Thread.sleep(10);
		}
		throw new AssertionError("not shown: " + type + ", current: " + (Core.midlet == null ? null : current()));
	}

	/**
	 * Serves the page on a free port; a POST's reply is the page followed by the posted body.
	 * Gives the address as the address box takes it, "127.0.0.1:port/".
	 */
	static String serve(final String page) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				Core.readAll(exchange.getRequestBody(), body);
				lastBody = new String(body.toByteArray(), "UTF-8");
				byte[] reply = (page + lastBody).getBytes("UTF-8");
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/") ? 200 : 404, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		return "127.0.0.1:" + server.getAddress().getPort() + "/";
	}
}
