// Stands in for the mail provider's HTTPS gateway (address book and calendar sync): an in-memory
// server at https://mail-gateway.example:41443/gateway-web/rest/{pab,cal}/ on this machine.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GatewayServer {
	public static final int PORT = 41443;
	/** Key and certificate (CN and SAN mail-gateway.example), relative to the project folder. */
	public static final String KEYSTORE = "stubs/gateway.p12";
	private static final char[] PASSWORD = "hibox-stub".toCharArray();

	/**
	 * One area of the gateway (pab, cal). path holds the URL-decoded segments after the area's
	 * context, the command first, e.g. addGroup/Friends/c1%2Cc2 gives [addGroup, Friends, c1,c2];
	 * a single trailing "/" adds no empty segment. Returns the JSON to answer with status 200.
	 */
	public interface Area {
		JsonElement handle(String account, String method, List<String> path, String body);
	}

	private static GatewayServer running;

	private final HttpsServer server;
	private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
	private final PabGateway pab = new PabGateway();

	/** Starts the gateway once per JVM and returns the running one. */
	public static synchronized GatewayServer start() {
		if (running == null) {
			try {
				running = new GatewayServer();
			} catch (Exception e) {
				throw new IllegalStateException("gateway stand-in failed to start", e);
			}
		}
		return running;
	}

	private GatewayServer() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		register("/gateway-web/rest/pab/", pab);
		register("/gateway-web/rest/cal/", CalendarGateway.INSTANCE);
		server.start();
	}

	public void stop() {
		synchronized (GatewayServer.class) {
			server.stop(0);
			if (running == this) {
				running = null;
			}
		}
	}

	/** Requests must carry Basic auth with one of these id/password pairs. */
	public void addAccount(String id, String password) {
		accounts.put(id, password);
	}

	public PabGateway pab() {
		return pab;
	}

	private void register(final String context, final Area area) {
		server.createContext(context, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					String account = account(exchange.getRequestHeaders().getFirst("Authorization"));
					if (account == null) {
						send(exchange, 401, error("unauthorized"));
						return;
					}
					String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
					List<String> path = segments(exchange.getRequestURI().getRawPath().substring(context.length()));
					send(exchange, 200, area.handle(account, exchange.getRequestMethod(), path, body));
				} catch (RuntimeException e) {
					e.printStackTrace();
					send(exchange, 200, error(e.toString()));
				} finally {
					exchange.close();
				}
			}
		});
	}

	/** The account id of a valid "Basic base64(id:password)" header, else null. */
	private String account(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String pair;
		try {
			pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = pair.indexOf(':');
		if (colon < 0) {
			return null;
		}
		String id = pair.substring(0, colon);
		return pair.substring(colon + 1).equals(accounts.get(id)) ? id : null;
	}

	private static List<String> segments(String rawPath) throws UnsupportedEncodingException {
		List<String> path = new ArrayList<String>();
		for (String segment : rawPath.split("/", -1)) {
			path.add(URLDecoder.decode(segment, "UTF-8"));
		}
		if (path.size() > 1 && path.get(path.size() - 1).isEmpty()) {
			path.remove(path.size() - 1);
		}
		return path;
	}

	/** The field as text, or null when it is missing or JSON null. */
	static String string(JsonObject object, String key) {
		JsonElement value = object.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static JsonObject error(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("error", message);
		return o;
	}

	private static void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
