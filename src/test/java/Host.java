// Test helper: starts Browser in MicroEmulator without a window, waits for its screens, reads
// pixels and serves a page on 127.0.0.1.

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class Host {
	static volatile String lastBody;

	static void start() throws Exception {
		// Starts only once per run; later calls reuse the running MIDlet.
		if (Core.canvas == null) {
			// Record stores are kept in memory, so nothing is kept between runs.
			Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Browser"});
			waitFor(BrowserCanvas.class);
		}
	}

	static Displayable current() {
		return Core.midlet.display.getCurrent();
	}

	// Display.getCurrent() follows setCurrent a moment later.
	static Displayable waitFor(Class type) throws InterruptedException {
		// Polls for up to 500 × 10 ms, about 5 s.
		for (int i = 0; i < 500 && !type.isInstance(current()); i++) {
			Thread.sleep(10);
		}
		// This only checks when assertions are enabled.
		assert type.isInstance(current()) : type;
		return current();
	}

	// The colours of the image's rows from y, from the left, in hex between spaces
	static String colours(Image image, int y, int width, int height) {
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, y, width, height);
		String colours = " ";
		for (int i = 0; i < pixels.length; i++) {
			// Alpha is dropped, and there are no leading zeros: black gives "0".
			colours += Integer.toHexString(pixels[i] & 0xFFFFFF) + " ";
		}
		return colours;
	}

	/**
	 * Serves the page on a free port; the reply to "/" is the page followed by the request's body
	 * (404 elsewhere). Gives the address as the address box takes it.
	 */
	static String serve(final String page) throws Exception {
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				Core.readAll(exchange.getRequestBody(), body);
				// Kept so that tests can check the posted text.
				lastBody = body.toString("UTF-8");
				byte[] reply = (page + lastBody).getBytes("UTF-8");
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/") ? 200 : 404, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			}
		});
		server.start();
		return "127.0.0.1:" + server.getAddress().getPort() + "/";
	}
}
