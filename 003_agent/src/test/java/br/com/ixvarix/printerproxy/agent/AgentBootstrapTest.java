/*
 * Integration test that runs the agent inside the test JVM. start() saves the info folder, writes
 * a whoami.dat so the database starts, and launches a local Smart test server on a free port. It
 * then points system properties at that server and at a users file, runs AgentBootstrap.main and
 * connects to the registry on the port the agent chose. Each test calls services through an RMI
 * lookup by interface name. The tests share one agent and one set of files, so what one saves the
 * others can see. stop() stops the server, restores the folder and applies the proxy settings
 * again.
 */
package br.com.ixvarix.printerproxy.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ixvarix.printerproxy.FileRepository;
import br.com.ixvarix.printerproxy.agent.api.*;
import br.com.ixvarix.printerproxy.agent.net.ProxyConfigurator;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.config.PrinterDetail;
import br.com.ixvarix.printerproxy.config.ProxyOptions;
import br.com.ixvarix.printerproxy.config.UpdatePrefs;
import br.com.ixvarix.smart.GppRegistry;
import br.com.ixvarix.smart.GtiSmartServer;

import io.vertx.core.json.JsonObject;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starts the agent in-process and calls every service across its RMI registry. */
class AgentBootstrapTest {

	static GtiSmartServer smart;
	static Registry registry;

	@BeforeAll
	static void start() throws Exception {
		InfoDir.backup();
		// Written before main so setupDatabase finds an installation; its install id names the
		// database file checked below.
		FileRepository.write(InstallationResourceService.INFO_PATH, info("teste-boot", null));
		// Started on port 0; the port actually used is read back with smart.port().
		smart = new GtiSmartServer(0, Paths.get("../stubs/smart-tenants.properties"));
		smart.start();
		System.setProperty("GTI_SMART_URL", "http://localhost:" + smart.port());
		System.setProperty("GRADETI_GACE_URL", Paths.get("../stubs/gace-users.properties").toUri().toString());
		// Returns once the services are bound; they keep running on RMI threads.
		AgentBootstrap.main(new String[0]);
		// port is package-private and reachable because this test lives in the agent's package.
		registry = LocateRegistry.getRegistry("127.0.0.1", AgentBootstrap.port);
	}

	@AfterAll
	static void stop() throws Exception {
		smart.stop();
		InfoDir.restore();
		// Run again after restore, as the proxy test does after each save.
		new ProxyConfigurator().configure();
	}

	static InstallationInfo info(String installId, String tenantId) {
		InstallationInfo info = new InstallationInfo();
		info.setInstallId(installId);
		info.setTenantId(tenantId);
		return info;
	}

	@SuppressWarnings("unchecked")
	static <T> T api(Class<T> type) throws Exception {
		// Works because setupRegistry binds each service under its interface's simple name.
		return (T) registry.lookup(type.getSimpleName());
	}

	@Test
	void startsTheDatabaseAndBindsEveryService() throws Exception {
		// For install id teste-boot the database file is data/gpp-teste-boot.mv.db in the info
		// folder.
		assertTrue(Files.exists(InfoDir.DIR.resolve("data/gpp-teste-boot.mv.db")));
		assertTrue(AgentBootstrap.port >= 64300 && AgentBootstrap.port <= 64399);
		// Eight names ending in ResourceApi, one for each service bound in setupRegistry.
		assertEquals(8, Arrays.asList(registry.list()).stream().filter(n -> n.endsWith("ResourceApi")).count());
	}

	@Test
	void checksCredentialsPingsAndRegisters() throws Exception {
		ClientResourceApi client = api(ClientResourceApi.class);
		// With a null tenant, correct credentials succeed and report the tenant found,
		// tenant-demo; the reply is a JSON string that is parsed here.
		JsonObject ok = new JsonObject(client.checkCredentials(null, "estacao", "operador", "segredo"));
		assertTrue(ok.getBoolean("success"));
		assertEquals("tenant-demo", ok.getString("tenantId"));
		// The same user with a wrong password must fail.
		assertFalse(new JsonObject(client.checkCredentials("tenant-demo", "estacao", "operador", "errada")).getBoolean("success"));

		PingResourceApi ping = api(PingResourceApi.class);
		assertTrue(ping.ping("id-1", "1").isSuccess());
		assertTrue(ping.ping(2000).isSuccess());

		// The tenant name comes from the test server's tenant file; the agent id must not be
		// blank.
		GppRegistry reg = api(RegistryResourceApi.class).identity(info("inst-1", "tenant-demo"));
		assertEquals("Cabtec Demo", reg.getTenantName());
		assertFalse(reg.getAgentId().isBlank());
	}

	@Test
	void keepsInstallationPortPrintersAndUpdatePrefs() throws Exception {
		InstallationResourceApi inst = api(InstallationResourceApi.class);
		// Deleting the whoami.dat written in start() makes info() return null; the database has
		// already started, so startup is not affected.
		Files.delete(InstallationResourceService.INFO_PATH);
		assertNull(inst.info());
		inst.save(info("inst-2", "tenant-demo"));
		assertEquals("inst-2", inst.info().getInstallId());

		PreferencesResourceApi prefs = api(PreferencesResourceApi.class);
		// Expects no preferences.dat yet, hence the 8080 default.
		assertEquals(8080, prefs.get());
		prefs.save(9100);
		assertEquals(9100, prefs.get());

		PrinterResourceApi printers = api(PrinterResourceApi.class);
		PrinterDetail ana = new PrinterDetail();
		ana.setName("Zebra_ana");
		PrinterDetail bia = new PrinterDetail();
		bia.setName("Zebra_bia");
		// After ana then bia, ":recente" holds bia's printer; removing ana later clears only her
		// own entry.
		printers.save(ana, "ana");
		printers.save(bia, "bia");
		assertEquals("Zebra_ana", printers.get("ana").getName());
		assertEquals("Zebra_bia", printers.get(":recente").getName());
		printers.save(null, "ana");
		assertNull(printers.get("ana"));
		assertEquals("Zebra_bia", printers.get("bia").getName());

		UpdatePrefsResourceApi update = api(UpdatePrefsResourceApi.class);
		// True with no update.dat, from UpdatePrefs' default.
		assertTrue(update.get().getAutoUpdate());
		UpdatePrefs off = new UpdatePrefs();
		off.setAutoUpdate(false);
		update.save(off);
		assertFalse(update.get().getAutoUpdate());
	}

	@Test
	void savedProxyOptionsReachSelectorAndAuthenticator() throws Exception {
		ProxyOptionsResourceApi api = api(ProxyOptionsResourceApi.class);
		ProxyOptions opts = new ProxyOptions();
		opts.setHost("proxy.exemplo");
		opts.setPort(3129);
		opts.setNoLocal(true);
		opts.setUsr("usuario");
		opts.setPwd("senha");
		// The save alone does not touch the selector; configure() below applies the saved options.
		api.save(opts);
		assertEquals("proxy.exemplo", api.get().getHost());

		new ProxyConfigurator().configure();
		List<Proxy> remoto = ProxySelector.getDefault().select(URI.create("https://gti.exemplo/x"));
		assertEquals(InetSocketAddress.createUnresolved("proxy.exemplo", 3129), remoto.get(0).address());
		// With noLocal set, localhost is expected to bypass the proxy.
		assertEquals(Proxy.NO_PROXY, ProxySelector.getDefault().select(URI.create("http://localhost:8099/")).get(0));
		// Goes through the JVM's default Authenticator as a PROXY request, which is expected to
		// answer with the saved usr and pwd.
		PasswordAuthentication auth = Authenticator.requestPasswordAuthentication("proxy.exemplo", null, 3129, "http", "",
				"basic", null, Authenticator.RequestorType.PROXY);
		assertEquals("usuario", auth.getUserName());
		assertEquals("senha", new String(auth.getPassword()));

		// Empty options with no host, followed by configure(), must turn the proxy off again, so
		// later code connects directly.
		api.save(new ProxyOptions());
		new ProxyConfigurator().configure();
		assertEquals(Proxy.NO_PROXY, ProxySelector.getDefault().select(URI.create("https://gti.exemplo/x")).get(0));
	}
}
