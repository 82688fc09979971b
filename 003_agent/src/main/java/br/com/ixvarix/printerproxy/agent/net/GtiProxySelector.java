/*
 * Reads the proxy system properties again on every select, so later changes to them apply without
 * replacing the selector.
 */
package br.com.ixvarix.printerproxy.agent.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usa o proxy HTTP definido por ProxyConfigurator (http.proxyHost/http.proxyPort) para http e
 * https, exceto para os hosts de http.nonProxyHosts.
 */
public class GtiProxySelector extends ProxySelector {

	private static final Logger log = LoggerFactory.getLogger(GtiProxySelector.class);

	@Override
	public List<Proxy> select(URI uri) {
		String proxyHost = System.getProperty("http.proxyHost");
		String host = uri.getHost();
		// No proxy host, a URI without a host, or a scheme not starting with "http" means a direct
		// connection; https passes this test because it starts with http.
		if (proxyHost == null || host == null || !uri.getScheme().toLowerCase().startsWith("http")) {
			return List.of(Proxy.NO_PROXY);
		}
		String nonProxyHosts = System.getProperty("http.nonProxyHosts");
		if (nonProxyHosts != null) {
			for (String padrao : nonProxyHosts.split("\\|")) {
				// Each |-separated pattern, lowercased, must match the whole host, with dots taken
				// literally and * as any text: "*.local" becomes .*\.local, which matches
				// printer.local.
				if (host.toLowerCase().matches(padrao.trim().toLowerCase().replace(".", "\\.").replace("*", ".*"))) {
					return List.of(Proxy.NO_PROXY);
				}
			}
		}
		// The port defaults to 3128 when unset; a non-numeric value throws NumberFormatException.
		int port = Integer.parseInt(System.getProperty("http.proxyPort", "3128"));
		// Left unresolved, so choosing the proxy triggers no DNS lookup.
		return List.of(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyHost, port)));
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		// Only logs; the next select returns the same proxy.
		log.error("Falha ao conectar em {} via proxy {}: {}", uri, sa, ioe.getMessage());
	}
}
