// Stand-in for the platform server (a game's server, not rebuilt here): serves OpenApiService's methods as JSON
// over HTTP on this machine, and plain GET of the files that its starter gives it. One line is printed and logged
// for each request.
package cn.calbefen.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PlatformServer implements HttpHandler {
	private static PlatformServer running;
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final URI base;
	private final ObjectMapper json = new ObjectMapper();
	private final AtomicLong ids = new AtomicLong(10000);
	private final Map<String, Long> userIds = new ConcurrentHashMap<String, Long>();
	private final Map<String, Long> tickets = new ConcurrentHashMap<String, Long>();
	private final Map<Integer, Map<String, Object>> resources = new ConcurrentHashMap<Integer, Map<String, Object>>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	private PlatformServer(URI base) throws IOException {
		this.base = base;
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), base.getPort()), 0);
		http.createContext("/", this);
		http.start();
	}

	// Starts the server at the address the app's settings give, once for the process.
	public static synchronized PlatformServer start(String serverUrl) throws IOException {
		if (running == null)
			running = new PlatformServer(URI.create(serverUrl));
		return running;
	}

	// Serves a file with plain GET; returns its address.
	public String serve(String name, byte[] data) {
		files.put(name, data);
		return base.resolve("/files/" + name).toString();
	}

	// Offers a resource of a type to checkUpdate.
	public void offer(int type, int version, String name, byte[] data) {
		Map<String, Object> resource = new HashMap<String, Object>();
		resource.put("version", version);
		resource.put("name", name);
		resource.put("url", serve(name, data));
		resources.put(type, resource);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if ("GET".equals(exchange.getRequestMethod())) {
			byte[] file = files.get(path.substring(path.lastIndexOf('/') + 1));
			record("GET " + path + (file == null ? " -> 404" : ""));
			send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
			return;
		}
		String method = path.substring(path.lastIndexOf('/') + 1);
		String ticket = exchange.getRequestHeaders().getFirst("ticket");
		@SuppressWarnings("unchecked")
		Map<String, Object> body = json.readValue(exchange.getRequestBody(), Map.class);
		Map<String, Object> answer = answer(method, ticket, body);
		record(method + " ticket=" + ticket + " " + json.writeValueAsString(body) + " -> " + answer.get("success"));
		send(exchange, 200, json.writeValueAsBytes(answer));
	}

	private Map<String, Object> answer(String method, String ticket, Map<String, Object> body) {
		Map<String, Object> answer = new HashMap<String, Object>();
		boolean success = ticket != null && tickets.containsKey(ticket);
		if ("xiaomiLogin".equals(method)) {
			String token = (String) body.get("token");
			success = token != null && !token.isEmpty();
			if (success) {
				String uid = String.valueOf(body.get("tid"));
				if (!userIds.containsKey(uid))
					userIds.put(uid, ids.incrementAndGet());
				String newTicket = UUID.randomUUID().toString();
				tickets.put(newTicket, userIds.get(uid));
				answer.put("ticket", newTicket);
				answer.put("businessResult", String.valueOf(userIds.get(uid)));
			}
		} else if ("checkUpdate".equals(method)) {
			success = true;
			answer.put("businessResult", resources.get(((Number) body.get("type")).intValue()));
		} else if ("createOtherOrder".equals(method) && success) {
			Map<String, Object> order = new HashMap<String, Object>(body);
			order.put("orderId", String.valueOf(ids.incrementAndGet()));
			order.put("gameId", body.get("spId"));
			answer.put("businessResult", order);
		} else if (!"loginService".equals(method) && !"heartbeat".equals(method)) {
			success = false;
		}
		answer.put("success", success);
		return answer;
	}

	private void record(String line) {
		System.out.println("server: " + line);
		log.add(line);
	}

	private static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
