/*
 * Drives the user backend end to end through its API and WebSocket on port 7000 and its print
 * service on printPort, checking prints in the PRINTED file. Each test relies on what earlier ones
 * left behind: the saved installation info, the chosen printer and the print port. setUp swaps the
 * installation info folder for one holding only an installId and starts a smart server on a free
 * port, and tearDown reverses both. Waits go through await, which polls a condition until a
 * deadline.
 */
package br.com.ixvarix.printerproxy.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ixvarix.printerproxy.FileRepository;
import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.agent.AgentBootstrap;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.util.GppUtils;
import br.com.ixvarix.smart.GtiSmartServer;

import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The user backend as UserBootstrap starts it, against a real agent in this JVM, the stand-in
 * GTI Smart server and the CUPS queues of stubs/printers.sh. The tests run in order: the backend
 * starts before the agent, in its own process as the window starts it, and last in this JVM.
 */
@TestMethodOrder(OrderAnnotation.class)
class UserBackendTest {

	static final Path INFO_DIR = GppConstants.INFO_PATH_LINUX.getParent();
	/**
	 * BACKUP sits next to INFO_DIR so the real folder is moved aside, not copied; it must not
	 * exist beforehand, as Files.move without REPLACE_EXISTING then throws.
	 */
	static final Path BACKUP = INFO_DIR.resolveSibling("vb360-gpp.test-backup");
	/**
	 * The file the print queue writes to, under GPP_PRINTER_OUT when that variable is set; checks
	 * look for each job's text with contains, so earlier jobs in it do no harm.
	 */
	static final Path PRINTED = Paths.get(System.getenv().getOrDefault("GPP_PRINTER_OUT", "/var/tmp/gpp-printers"), "GPP-Label-1.prn");
	static final HttpClient http = HttpClient.newHttpClient();
	static GtiSmartServer smart;
	/**
	 * Starts at 8080, the port test 2 expects the agent to report, and is reassigned by tests 9
	 * and 11 after they move the service, so print and tryStatus follow it.
	 */
	static int printPort = 8080;

	@BeforeAll
	static void setUp() throws IOException {
		// stopBackend creates its stop file in this folder, so the folder must exist.
		Files.createDirectories(Paths.get(GppUtils.APP_WORK_DIR));
		if (Files.exists(PRINTED)) {
			// Emptied instead of deleted, so only this run's jobs are found.
			Files.write(PRINTED, new byte[0]);
		}
		if (Files.exists(INFO_DIR)) {
			Files.move(INFO_DIR, BACKUP);
		}
		Files.createDirectories(INFO_DIR);
		// Only installId is set, so tests 1 and 3 can check that the backend keeps it.
		InstallationInfo info = new InstallationInfo();
		info.setInstallId("id-salvo");
		FileRepository.write(GppConstants.INFO_PATH_LINUX, info);
		// Port 0 lets the server take a free port; the property is set after start so smart.port()
		// is the bound one.
		smart = new GtiSmartServer(0, Paths.get("../stubs/smart-tenants.properties"));
		smart.start();
		System.setProperty("GTI_SMART_URL", "http://localhost:" + smart.port());
	}

	@AfterAll
	static void tearDown() throws IOException {
		smart.stop();
		// Reverse order puts each path after its contents, e.g. a file inside INFO_DIR comes
		// before INFO_DIR itself, so folders are empty when deleted; File.delete only returns
		// false on failure.
		try (Stream<Path> files = Files.walk(INFO_DIR)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		// Only a folder that setUp moved aside is put back.
		if (Files.exists(BACKUP)) {
			Files.move(BACKUP, INFO_DIR);
		}
	}

	@Test
	@Order(1)
	void withoutTheAgentTheBackendAnswersReadOnlyAndReasonKeys() throws Exception {
		GppUtils.runGppUserBootstrap();
		// Until the backend answers, tryGet returns null and the chained getString throws
		// NullPointerException, which safe turns into false.
		await(() -> "pong".equals(tryGet("/api/v2/ping").getString("response")), 60);

		JsonObject info = get("/api/v2/installation-info");
		assertTrue(info.getBoolean("success"));
		// No agent runs yet, so the info comes back flagged readonly but still carries the
		// installId written by setUp.
		assertTrue(info.getJsonObject("content").getBoolean("readonly"));
		assertEquals("id-salvo", info.getJsonObject("content").getString("installId"));

		JsonObject printer = get("/api/v2/printer");
		assertFalse(printer.getBoolean("success"));
		// With no agent registry found, printer calls fail with the RMI_NOT_READY code as a plain
		// reason string.
		assertEquals(UserError.RMI_NOT_READY.code(), printer.getString("reason"));

		assertTrue(send(HttpRequest.newBuilder(uri(7000, "/"))).contains("diagnostics"));
	}

	@Test
	@Order(2)
	void theBackendConnectsToALaterAgentOnRetry() throws Exception {
		// The agent starts in this JVM; the backend reaches it only by retrying, as
		// GppClientRegistry.lookup runs init again while no registry has been found.
		AgentBootstrap.main(new String[0]);
		await(() -> Boolean.TRUE.equals(tryGet("/api/v2/preferences").getBoolean("success")), 40);
		assertEquals(8080, get("/api/v2/preferences").getJsonObject("content").getInteger("port"));
	}

	@Test
	@Order(3)
	void registersTheUnitWithGoodCredentialsOnly() throws Exception {
		JsonObject unit = new JsonObject().put("externalId", "estacao-1").put("externalUserLogin", "operador");

		// A wrong password is refused with the message text as reason.
		JsonObject refused = post("/api/v2/installation-info", unit.copy().put("externalUserPassword", "errada"));
		assertFalse(refused.getBoolean("success"));
		assertEquals("Invalid user and/or password.", refused.getString("reason"));

		JsonObject ok = post("/api/v2/installation-info", unit.copy().put("externalUserPassword", "segredo"));
		assertTrue(ok.getBoolean("success"));

		// After registration the saved installId is kept, the tenant comes from the smart server's
		// tenant properties, an agentId is set and the password reads back empty.
		JsonObject content = get("/api/v2/installation-info").getJsonObject("content");
		assertEquals("id-salvo", content.getString("installId"));
		assertEquals("tenant-demo", content.getString("tenantId"));
		assertEquals("Cabtec Demo", content.getString("tenantName"));
		assertNotNull(content.getString("agentId"));
		assertEquals("", content.getJsonObject("unit").getString("externalUserPassword"));
	}

	@Test
	@Order(4)
	void listsPrintersAndModelsAndSelectsOne() throws Exception {
		// Before a printer is chosen the test print fails and the answer has no oldApi part; test
		// 6 expects that part once a printer is set.
		JsonObject test = get("/api/v2/test-print");
		assertFalse(test.getBoolean("success"));
		assertFalse(test.containsKey("oldApi"));

		assertTrue(get("/api/v2/printers").getJsonArray("printers").encode().contains("\"GPP-Label-1\""));
		assertEquals(6, get("/api/v2/printers-models").getJsonArray("content").size());

		// The body follows PrinterDetail: a name plus a model object with id, make and model;
		// serial is left out.
		JsonObject pd = new JsonObject().put("name", "GPP-Label-1")
				.put("model", new JsonObject().put("id", "1").put("make", "Zebra").put("model", "TLP-2844"));
		assertTrue(post("/api/v2/printer", pd).getBoolean("success"));
		assertEquals("GPP-Label-1", get("/api/v2/printer").getJsonObject("content").getString("name"));
	}

	@Test
	@Order(5)
	void printsThroughBothHttpRoutes() throws Exception {
		// The legacy route answers with an empty body; success shows only as the text reaching
		// PRINTED.
		assertEquals("", send(HttpRequest.newBuilder(uri(printPort, "/gti-printer-proxy/api/printer/print"))
				.POST(HttpRequest.BodyPublishers.ofString("{\"documentData\":\"LEGADO-1\"}"))));
		awaitPrinted("LEGADO-1");

		assertTrue(print("V2-1").getBoolean("success"));
		awaitPrinted("V2-1");

		JsonObject empty = print("");
		// Empty content is refused with PRN_NO_DATA, here as a reason object with a code rather
		// than a plain string.
		assertFalse(empty.getBoolean("success"));
		assertEquals(UserError.PRN_NO_DATA.code(), empty.getJsonObject("reason").getString("code"));

		assertEquals("GPP", new JsonObject(send(HttpRequest.newBuilder(uri(printPort, "/api/v2/status")))).getString("content"));
	}

	@Test
	@Order(6)
	void testPrintUsesTheLegacyAndTheV2Calls() throws Exception {
		// With a printer set, both calls succeed; r.encode() is the failure message so the whole
		// answer shows.
		JsonObject r = get("/api/v2/test-print");
		assertTrue(r.getJsonObject("oldApi").getBoolean("success"), r.encode());
		assertTrue(r.getJsonObject("newApi").getBoolean("success"), r.encode());
		awaitPrinted("GTI Printer Proxy 3.3");
	}

	@Test
	@Order(7)
	void websocketPingsPrintsAndRunsDiagnostics() throws Exception {
		BlockingQueue<String> in = new LinkedBlockingQueue<>();
		WebSocket ws = openWebSocket(in);

		// The ping frame must come back with the same id behind an @.
		ws.sendText(":ping;abc;", true).join();
		assertEquals(":pong;@abc;", in.poll(10, TimeUnit.SECONDS));

		ws.sendText("{\"topic\":\"printer:printers?\"}", true).join();
		assertTrue(in.poll(10, TimeUnit.SECONDS).contains("GPP-Label-1"));

		// A print over the socket is followed by a printer:status message.
		ws.sendText("{\"topic\":\"printer:print\",\"data\":\"WS-1\",\"title\":\"ws\"}", true).join();
		awaitPrinted("WS-1");
		assertTrue(in.poll(10, TimeUnit.SECONDS).contains("printer:status"));

		ws.sendText("{\"topic\":\"diagnostics\",\"cmd\":\"?\"}", true).join();
		assertNotNull(poll(in, "\"topic\":\"diagnostics\""));

		ws.sendBinary(ByteBuffer.wrap(new byte[] { 1, 2 }), true).join();
		assertNotNull(poll(in, "recebi binary"));

		// um GTI Smart com o relógio dez minutos adiantado
		HttpServer ahead = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Echoes the id query parameter as pong, e.g. id=7&ts=1 gives 7; a query without id= is
		// echoed whole, a missing one gives an empty string, and time is 600000 ms ahead.
		ahead.createContext("/gti-smart/api/v1/ping", ex -> {
			String query = ex.getRequestURI().getQuery();
			byte[] pong = new JsonObject().put("pong", query == null ? "" : query.replaceAll(".*id=([^&]*).*", "$1"))
					.put("time", System.currentTimeMillis() + 600000).encode().getBytes();
			ex.sendResponseHeaders(200, pong.length);
			ex.getResponseBody().write(pong);
			ex.close();
		});
		ahead.start();
		// While the property points at this server, the time check, the second diagnostics body
		// entry, must fail.
		System.setProperty("GTI_SMART_URL", "http://localhost:" + ahead.getAddress().getPort());
		try {
			BlockingQueue<String> in2 = new LinkedBlockingQueue<>();
			openWebSocket(in2).sendText("{\"topic\":\"diagnostics\",\"cmd\":\"?\"}", true).join();
			JsonObject time = new JsonObject(poll(in2, "\"test\":\"time\"")).getJsonArray("body").getJsonObject(1);
			assertFalse(time.getBoolean("success"), time.encode());
		} finally {
			// Restored in finally so later tests reach the usual smart server even after a
			// failure.
			System.setProperty("GTI_SMART_URL", "http://localhost:" + smart.port());
			ahead.stop(0);
		}
	}

	@Test
	@Order(8)
	void savesUpdateAndProxyPreferences() throws Exception {
		assertTrue(post("/api/v2/update", new JsonObject().put("autoUpdate", false)).getBoolean("success"));
		assertFalse(get("/api/v2/update").getJsonObject("content").getBoolean("autoUpdate"));

		assertTrue(post("/api/v2/proxy", new JsonObject().put("port", 3128)).getBoolean("success"));
		assertEquals(3128, get("/api/v2/proxy").getJsonObject("content").getInteger("port"));
	}

	@Test
	@Order(9)
	void portRulesAndTheMoveToANewPort() throws Exception {
		assertFalse(post("/api/v2/preferences", new JsonObject().put("port", 70)).getBoolean("success"));
		int port;
		// The busy port is reported in moreInfo.portaEmUso; closing the socket at the end of the
		// try frees that port for the move that follows.
		try (ServerSocket busy = new ServerSocket(0)) {
			JsonObject r = post("/api/v2/preferences", new JsonObject().put("port", busy.getLocalPort()));
			assertTrue(r.getJsonObject("moreInfo").getBoolean("portaEmUso"));
			port = busy.getLocalPort();
		}

		assertTrue(post("/api/v2/preferences", new JsonObject().put("port", port)).getBoolean("success"));
		// printPort changes before the wait so tryStatus, print and later tests use the new port;
		// 8080 must then stop answering.
		printPort = port;
		await(() -> tryStatus(port), 10);
		assertFalse(tryStatus(8080));
		assertTrue(print("NOVA-PORTA").getBoolean("success"));
		awaitPrinted("NOVA-PORTA");
	}

	@Test
	@Order(10)
	void aRestartListensOnTheSavedPortAndPrintsOnTheSavedPrinter() throws Exception {
		stopBackend();
		// A fresh backend process must listen on the saved port and print to the saved printer.
		GppUtils.runGppUserBootstrap();
		await(() -> tryStatus(printPort), 60);
		assertTrue(print("REINICIO").getBoolean("success"));
		awaitPrinted("REINICIO");
	}

	@Test
	@Order(11)
	void withTheSavedPortTakenTheBackendStaysUpAndDiagnosticsTellWhy() throws Exception {
		stopBackend();
		// Another server holds the saved port before the backend starts, here in this JVM, so only
		// ping is awaited.
		HttpServer other = HttpServer.create(new InetSocketAddress(printPort), 0);
		other.start();
		try {
			UserBootstrap.main(new String[0]);
			await(() -> tryGet("/api/v2/ping") != null, 30);

			BlockingQueue<String> in = new LinkedBlockingQueue<>();
			openWebSocket(in).sendText("{\"topic\":\"diagnostics\",\"cmd\":\"?\"}", true).join();
			// The first body entry of the print-service diagnostics must tell why the service is
			// down.
			JsonObject test = new JsonObject(poll(in, "print-service")).getJsonArray("body").getJsonObject(0);
			assertFalse(test.getBoolean("success"));
			assertTrue(test.getJsonObject("reason").getString("userMessage").contains("another application"));
		} finally {
			other.stop(0);
		}

		int port;
		// A free port is taken and released, then saved, so later tests can print again.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertTrue(post("/api/v2/preferences", new JsonObject().put("port", port)).getBoolean("success"));
		printPort = port;
		await(() -> tryStatus(port), 10);
	}

	@Test
	@Order(12)
	void withoutASelectedPrinterNothingIsPrinted() throws Exception {
		// Posting an empty object clears the selected printer.
		assertTrue(post("/api/v2/printer", new JsonObject()).getBoolean("success"));
		JsonObject r = print("SEM-IMPRESSORA");
		assertFalse(r.getBoolean("success"));
		assertEquals(UserError.PRN_NOT_DEFINED.code(), r.getJsonObject("reason").getString("code"));
	}

	@Test
	@Order(13)
	void registersAFirstInstallationWithNothingSaved() throws Exception {
		// Removing the info file makes registration start from nothing, so a new installId must be
		// created.
		Files.delete(GppConstants.INFO_PATH_LINUX);
		JsonObject unit = new JsonObject().put("externalId", "estacao-2").put("externalUserLogin", "operador").put("externalUserPassword", "segredo");
		assertTrue(post("/api/v2/installation-info", unit).getBoolean("success"));

		JsonObject content = get("/api/v2/installation-info").getJsonObject("content");
		assertNotNull(content.getString("installId"));
		assertEquals("tenant-demo", content.getString("tenantId"));
	}

	static void stopBackend() throws Exception {
		// Files.createFile throws if .KYSMF already exists, so a second stop works only once the
		// file from the first is gone.
		Files.createFile(Paths.get(GppUtils.APP_WORK_DIR, ".KYSMF"));
		await(() -> tryGet("/api/v2/ping") == null, 30);
	}

	/**
	 * The next message holding text, or null when none comes within 30 seconds.
	 */
	static String poll(BlockingQueue<String> in, String text) throws InterruptedException {
		// Messages without text are dropped; each wait is up to 30 seconds, so the whole call can
		// run longer while other messages keep arriving.
		String msg;
		do {
			msg = in.poll(30, TimeUnit.SECONDS);
		} while (msg != null && !msg.contains(text));
		return msg;
	}

	static WebSocket openWebSocket(BlockingQueue<String> in) {
		// The default onOpen asks for one message and onText asks for the next with request(1), or
		// no more would arrive; fragments are joined until last, so the queue gets whole messages.
		return http.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:7000/"), new WebSocket.Listener() {
			StringBuilder text = new StringBuilder();

			@Override
			public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
				text.append(data);
				if (last) {
					in.add(text.toString());
					text = new StringBuilder();
				}
				w.request(1);
				return null;
			}
		}).join();
	}

	static JsonObject print(String content) throws Exception {
		// The v2 print body: app plus a document with title and content, sent to the print port.
		JsonObject doc = new JsonObject().put("app", "teste").put("document", new JsonObject().put("title", "t").put("content", content));
		return new JsonObject(send(HttpRequest.newBuilder(uri(printPort, "/api/v2/printer"))
				.POST(HttpRequest.BodyPublishers.ofString(doc.encode()))));
	}

	static void awaitPrinted(String text) throws Exception {
		await(() -> {
			try {
				return Files.exists(PRINTED) && Files.readString(PRINTED).contains(text);
			} catch (IOException e) {
				return false;
			}
		}, 20);
	}

	static boolean tryStatus(int port) {
		// Any failure, such as a refused connection, counts as the port not serving.
		try {
			return send(HttpRequest.newBuilder(uri(port, "/api/v2/status"))).contains("GPP");
		} catch (Exception e) {
			return false;
		}
	}

	static URI uri(int port, String path) {
		return URI.create("http://localhost:" + port + path);
	}

	static String send(HttpRequest.Builder request) throws Exception {
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	static JsonObject get(String path) throws Exception {
		return new JsonObject(send(HttpRequest.newBuilder(uri(7000, path))));
	}

	static JsonObject post(String path, JsonObject body) throws Exception {
		return new JsonObject(send(HttpRequest.newBuilder(uri(7000, path)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body.encode()))));
	}

	/**
	 * null when the backend does not answer.
	 */
	static JsonObject tryGet(String path) {
		// Any exception gives null, so callers check for null to tell whether the backend is up.
		try {
			return get(path);
		} catch (Exception e) {
			return null;
		}
	}

	static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!safe(condition)) {
			// The deadline is checked only after a false result, so a condition already true
			// returns at once, and a false one past the deadline fails with tempo esgotado.
			assertTrue(System.currentTimeMillis() < end, "tempo esgotado");
			Thread.sleep(250);
		}
	}

	static boolean safe(BooleanSupplier condition) {
		try {
			// A RuntimeException from the condition counts as false, so polling goes on.
			return condition.getAsBoolean();
		} catch (RuntimeException e) {
			return false;
		}
	}
}
