// Stand-in for the app's server and its tile servers: a small HTTP server on 127.0.0.1.
// Run: see README.md. Tests start it in-process with StubServer.start(0).
package stubserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class StubServer {
	private final HttpServer server;

	private StubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/tiles/", new TileHandler());
		server.start();
	}

	/** Starts the server on 127.0.0.1; port 0 takes a free port. */
	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** "http://127.0.0.1:<port>" */
	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
		System.out.println("stub server on " + s.url());
	}
}
