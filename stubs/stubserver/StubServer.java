// Stand-in for the app's server and its tile servers: a small HTTP server on 127.0.0.1.
// Run: see README.md. Tests start it in-process with StubServer.start(0).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers the app's server calls from in-memory state and stubserver/data.json. Requests are
 * handled one at a time (the server's single dispatcher thread), so the state needs no locking.
 * Tests read the stored state through {@link #accounts}, {@link #reports} and {@link #services}.
 */
public class StubServer {
	private final HttpServer server;
	private final Map<String, Handler> routes = new HashMap<String, Handler>();
	public final Accounts accounts;
	public final Reports reports;
	public final Services services;

	/** One route: returns a JSONObject (sent as JSON), a String (HTML page), bytes (a picture) or null (404). */
	interface Handler {
		Object handle(Req r) throws Exception;
	}

	/** One request: query and form parameters merged, the body, and the X-PID the session is tied to. */
	public static class Req {
		public final String method, path, pid, host;
		public final byte[] body;
		final Map<String, String> params = new HashMap<String, String>();

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getRawPath();
			pid = String.valueOf(ex.getRequestHeaders().getFirst("X-PID"));
			host = ex.getRequestHeaders().getFirst("Host");
			body = readAll(ex.getRequestBody());
			parse(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				parse(text());
		}

		public String get(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		public double dbl(String name) {
			return number(get(name));
		}

		public int num(String name) {
			return (int) dbl(name);
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		private void parse(String query) {
			if (query == null)
				return;
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
	}

	private StubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		JSONObject data;
		try (InputStream in = StubServer.class.getResourceAsStream("data.json")) {
			data = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
		}
		accounts = new Accounts(data, this);
		reports = new Reports(accounts, this);
		services = new Services(data, accounts, this);
		server.createContext("/", this::serve);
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

	/**
	 * The Umeng online parameter "url" that Main parses into the app's hosts, every key it reads
	 * pointing at the server at base (e.g. url()).
	 */
	public static String onlineUrl(String base) {
		return "main--" + base + ";picture_url--" + base + "/;spring_svg_url--" + base + "/spring2013/csj.html"
				+ ";spring_weibo_url--" + base + "/WeiboService/weibo;spring_weibo2_url--" + base + "/WeiboService/weibo2"
				+ ";taxi_url--" + base + "/TaxiIndex/;order_url--" + base + "/OrderManager;bus_url--" + base;
	}

	/** path: exact, or ending in "/" for every path below it. */
	void route(String path, Handler h) {
		routes.put(path, h);
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			Req r = new Req(ex);
			Handler h = routes.get(r.path);
			if (h == null)
				h = routes.get(r.path.substring(0, r.path.lastIndexOf('/') + 1));
			Object reply = h == null ? null : h.handle(r);
			if (reply == null)
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			else if (reply instanceof byte[])
				send(ex, 200, "application/octet-stream", (byte[]) reply);
			else if (reply instanceof String)
				send(ex, 200, "text/html; charset=utf-8", ((String) reply).getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The number in text, 0 if there is none. */
	static double number(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n = in.read(buf); n > 0; n = in.read(buf))
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** URL-decodes as UTF-8; a '%' not followed by two hex digits stays as it is (some callers send raw text). */
	static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+')
				out.write(' ');
			else if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
					&& Character.digit(s.charAt(i + 2), 16) >= 0) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else
				out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** A JSON object of name, value pairs; null values are left out. */
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null)
				o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	/** {"state":{"code":code,"desc":desc}} */
	static JSONObject state(Object code, String desc) {
		return obj("state", obj("code", code, "desc", desc));
	}

	static String esc(Object text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** A plain page; body is HTML. */
	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
		System.out.println("stub server on " + s.url());
		System.out.println("UMENG_ONLINE_URL='" + onlineUrl(s.url()) + "'");
	}
}
