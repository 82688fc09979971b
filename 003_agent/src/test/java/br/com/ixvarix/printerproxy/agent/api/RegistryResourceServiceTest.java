/*
 * Checks how RegistryResourceService.identity turns server errors into GppException codes. A
 * throwaway HttpServer that answers 500 to everything must yield SERVER_REGISTRY_UNAVAILABLE. The
 * stub GtiSmartServer, asked about "tenant-desconhecido", must yield SERVER_REGISTRY_BAD_REQUEST.
 * The GTI_SMART_URL system property points the service at each server in turn.
 */
package br.com.ixvarix.printerproxy.agent.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.ixvarix.printerproxy.GppException;
import br.com.ixvarix.printerproxy.agent.AgentError;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.smart.GtiSmartServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class RegistryResourceServiceTest {

	@Test
	void answers5xxAsUnavailableAnd4xxAsBadRequest() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back through getAddress.
		HttpServer down = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		down.createContext("/", ex -> {
			// A length of -1 sends the 500 status with no body.
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		down.start();
		GtiSmartServer smart = new GtiSmartServer(0, Paths.get("../stubs/smart-tenants.properties"));
		smart.start();
		try {
			assertRefused(AgentError.SERVER_REGISTRY_UNAVAILABLE, down.getAddress().getPort(), "tenant-demo");
			assertRefused(AgentError.SERVER_REGISTRY_BAD_REQUEST, smart.port(), "tenant-desconhecido");
		} finally {
			down.stop(0);
			smart.stop();
			// Clearing the property keeps later tests from being sent to a server that has
			// stopped.
			System.clearProperty("GTI_SMART_URL");
		}
	}

	private static void assertRefused(AgentError expected, int port, String tenantId) throws Exception {
		// The property is set before the service is built and called, so each check reaches the
		// server on the given port.
		System.setProperty("GTI_SMART_URL", "http://localhost:" + port);
		InstallationInfo info = new InstallationInfo();
		info.setInstallId("inst-1");
		info.setTenantId(tenantId);
		RegistryResourceService service = new RegistryResourceService();
		GppException e = assertThrows(GppException.class, () -> service.identity(info));
		assertEquals(expected.code(), e.getGppErrorCode().code());
	}
}
