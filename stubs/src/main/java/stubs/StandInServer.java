/*
 * Stand-in for devices and a server that can't be had here: the home router's REST API (under
 * /router), the STB's REST API (under /api/v0) and the TV cloud API (under /cloud), in one small
 * HTTP server on the loopback address. Tests start it on a free port; a person starts it with
 * `java -cp stubs/target/classes stubs.StandInServer [port]` (port 8080 by default).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StandInServer {

	public static final String ROUTER_PASSWORD = "admin";
	public static final String APP_ID = "app-id";
	public static final String APP_SECRET = "app-secret";
	/** Seconds the router refuses logins after the third refused login in a row. */
	public static final int RETRY_AFTER = 60;
	/** How long a cloud token is valid, in milliseconds. */
	public static final long TOKEN_VALIDITY = 3600 * 1000;
	/** The cloud's VOD catalogue: id and title. */
	public static final String[][] VODS = {
			{"1", "Big Buck Bunny"}, {"2", "Sintel"}, {"3", "Tears of Steel"}, {"4", "Elephants Dream"}};

	private final HttpServer server;
	private final Set<String> sessions = new HashSet<>();
	private final Map<String, Long> tokens = new HashMap<>();
	private int refusedLogins;

	public StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} finally {
				exchange.close();
			}
		});
	}

	public StandInServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public String host() {
		return server.getAddress().getAddress().getHostAddress();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://" + host() + ":" + port() + path;
	}

	/** Ends every router session, as the router does when they time out. */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		params.putAll(parse(body));
		switch (path) {
			case "/router/login":
				if (ROUTER_PASSWORD.equals(params.get("password"))) {
					refusedLogins = 0;
					String session = UUID.randomUUID().toString();
					sessions.add(session);
					exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
					send(exchange, 200, "{\"authenticated\":true}");
				} else if (++refusedLogins >= 3) {
					exchange.getResponseHeaders().add("Retry-After", String.valueOf(RETRY_AFTER));
					send(exchange, 429, "{\"error\":\"too many attempts\"}");
				} else {
					send(exchange, 401, "{\"error\":\"wrong password\"}");
				}
				return;
			case "/router/device":
				// Fuel sends PATCH as POST with X-HTTP-Method-Override
				String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
				send(exchange, 200, "{\"name\":\"router\",\"method\":\"" + (override != null ? override : exchange.getRequestMethod()) + "\",\"body\":\""
						+ body.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
				return;
			case "/router/hosts":
				if (sessions.contains(cookie(exchange, "SESSION"))) {
					send(exchange, 200, "[{\"hostname\":\"stb\",\"active\":true}]");
				} else {
					send(exchange, 401, "{\"error\":\"not logged in\"}");
				}
				return;
			case "/api/v0/media":
				send(exchange, 200, "{\"name\":\"News\",\"number\":1}");
				return;
			case "/cloud/security/token":
				if (APP_ID.equals(params.get("appId")) && APP_SECRET.equals(params.get("appSecret"))) {
					String token = UUID.randomUUID().toString();
					long validity = System.currentTimeMillis() + TOKEN_VALIDITY;
					tokens.put(token, validity);
					exchange.getResponseHeaders().add("x-token", token);
					exchange.getResponseHeaders().add("x-token-validity", String.valueOf(validity));
					send(exchange, 204, null);
				} else {
					send(exchange, 401, "{\"error\":\"unknown application\"}");
				}
				return;
			case "/cloud/media/vod":
				Long validity = tokens.get(exchange.getRequestHeaders().getFirst("x-token"));
				if (validity == null || validity < System.currentTimeMillis()) {
					send(exchange, 401, "{\"error\":\"invalid token\"}");
					return;
				}
				int limit = Integer.parseInt(params.getOrDefault("limit", "500"));
				String query = params.getOrDefault("query", "").toLowerCase(Locale.ROOT);
				StringBuilder list = new StringBuilder("[");
				for (String[] vod : VODS) {
					if (limit > 0 && vod[1].toLowerCase(Locale.ROOT).contains(query)) {
						list.append(list.length() > 1 ? "," : "")
								.append("{\"id\":\"").append(vod[0]).append("\",\"title\":\"").append(vod[1]).append("\"}");
						limit--;
					}
				}
				send(exchange, 200, list.append("]").toString());
				return;
			default:
				send(exchange, 404, "{\"error\":\"not found\"}");
		}
	}

	private static String cookie(HttpExchange exchange, String name) {
		String header = exchange.getRequestHeaders().getFirst("Cookie");
		if (header != null) {
			for (String cookie : header.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(name)) {
					return pair[1];
				}
			}
		}
		return null;
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> params = new HashMap<>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException {
		if (json == null || exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
		System.out.println("router: " + server.url("/router") + " (password " + ROUTER_PASSWORD + ")");
		System.out.println("STB REST API: " + server.url("/api/v0"));
		System.out.println("TV cloud: " + server.url("/cloud") + " (appId " + APP_ID + ", appSecret " + APP_SECRET + ")");
	}
}
