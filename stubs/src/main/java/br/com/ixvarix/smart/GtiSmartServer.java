package br.com.ixvarix.smart;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in GTI Smart server (JDK HttpServer). It answers the ping and
 * POST /gti-smart/api/v1/gpp-registry/{tenant}: tenants come from a properties file
 * (tenantId=tenant name), an unknown tenant gets 404, and each installId keeps one agentId.
 * Start: GtiSmartServer PORT TENANTS_FILE.
 */
public class GtiSmartServer {

	private static final String REGISTRY = "/gti-smart/api/v1/gpp-registry/";

	private final Properties tenants = new Properties();
	private final Map<String, String> agents = new ConcurrentHashMap<>();
	private final HttpServer server;

	public GtiSmartServer(int port, Path tenantsFile) throws IOException {
		try (InputStream in = Files.newInputStream(tenantsFile)) {
			tenants.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/gti-smart/api/v1/ping", this::ping);
		server.createContext(REGISTRY, this::registry);
	}

	public static void main(String[] args) throws IOException {
		GtiSmartServer s = new GtiSmartServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		s.start();
		System.out.println("GTI Smart stand-in em http://localhost:" + s.port());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	private void ping(HttpExchange ex) throws IOException {
		String id = "";
		String query = ex.getRequestURI().getQuery();
		if (query != null) {
			for (String p : query.split("&")) {
				if (p.startsWith("id=")) {
					id = java.net.URLDecoder.decode(p.substring(3), StandardCharsets.UTF_8);
				}
			}
		}
		JsonObject pong = new JsonObject();
		pong.addProperty("pong", id);
		pong.addProperty("time", System.currentTimeMillis());
		send(ex, 200, pong.toString());
	}

	private void registry(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			send(ex, 405, "{}");
			return;
		}
		String tenant = ex.getRequestURI().getPath().substring(REGISTRY.length());
		String tenantName = tenants.getProperty(tenant);
		if (tenantName == null) {
			send(ex, 404, "{\"message\":\"tenant desconhecido\"}");
			return;
		}
		JsonObject info;
		try (InputStreamReader in = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
			info = new Gson().fromJson(in, JsonObject.class);
		} catch (RuntimeException e) {
			info = null;
		}
		if (info == null || !info.has("installId")) {
			send(ex, 400, "{\"message\":\"installId ausente\"}");
			return;
		}
		JsonObject reg = new JsonObject();
		reg.addProperty("tenantName", tenantName);
		reg.addProperty("agentId", agents.computeIfAbsent(info.get("installId").getAsString(), k -> UUID.randomUUID().toString()));
		send(ex, 200, reg.toString());
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
