/*
 * Points the JVM's HTTP networking at the proxy held in the saved proxy options. configure first
 * installs GtiProxySelector as the default selector and wipes the http.* proxy system properties
 * and the default Authenticator. Host, port and the local bypass list are then set as system
 * properties and copied into a Properties object. The user and password go only into that object,
 * which is handed to ProxyAuthenticator, and a new auth cache is installed last.
 */
package br.com.ixvarix.printerproxy.agent.net;

import br.com.ixvarix.printerproxy.agent.config.ProxyOptionsService;
import br.com.ixvarix.printerproxy.config.ProxyOptions;

import com.obadaro.jinah.common.util.Nulls;
import com.obadaro.jinah.common.util.Strings;

import java.net.Authenticator;
import java.net.ProxySelector;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.net.www.protocol.http.AuthCacheImpl;
import sun.net.www.protocol.http.AuthCacheValue;

public class ProxyConfigurator {

	private static final Logger log = LoggerFactory.getLogger(ProxyConfigurator.class);

	public void configure() {
		log.info("Verificando configurações de proxy");

		ProxySelector.setDefault(new GtiProxySelector());

		Properties props = new Properties();

		// Limpa todas as propriedades de proxy
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
		System.clearProperty("http.proxyUser");
		System.clearProperty("http.proxyPassword");
		// Clearing before reading the options means a call made after the host was removed leaves
		// no proxy settings from an earlier call.
		Authenticator.setDefault(null);

		ProxyOptions cfg = new ProxyOptionsService().get();
		if (cfg != null && Strings.isNotBlank(cfg.getHost())) {
			String host = cfg.getHost();
			// A missing port falls back to 3128, so a host with no port gives "host:3128".
			Integer port = Nulls.nvl(cfg.getPort(), 3128);

			// Configuração de proxy HTTP
			System.setProperty("http.proxyHost", host);
			System.setProperty("http.proxyPort", port.toString());

			props.setProperty("http.proxyHost", host);
			props.setProperty("http.proxyPort", port.toString());

			// Dica: para o java não usar o proxy pra requests locais...
			if (Boolean.TRUE.equals(cfg.getNoLocal())) {
				// The value uses the standard nonProxyHosts format: patterns separated by '|',
				// with '*' as a wildcard.
				System.setProperty("http.nonProxyHosts", "localhost|127.*|10.*|172.*|192.*|169.*");
				props.setProperty("http.nonProxyHosts", "localhost|127.*|10.*|172.*|192.*|169.*");
			} else {
				System.clearProperty("http.nonProxyHosts");
			}

			boolean autenticacao = false;
			if (Strings.isNotBlank(cfg.getUsr())) {
				autenticacao = true;

				// Credentials are never set as system properties; they reach the authenticator
				// only through props, and an empty password is left out.
				props.setProperty("http.proxyUser", cfg.getUsr());
				if (!Strings.isEmpty(cfg.getPwd())) {
					props.setProperty("http.proxyPassword", cfg.getPwd());
				}
			}

			log.info("Configurado Proxy HTTP: {}:{} - Autenticação configurada? {}", host, port, autenticacao);
		}

		// Runs even with no host configured; props is then empty.
		Authenticator.setDefault(new ProxyAuthenticator(props)); // Habilita recebimento da senha do proxy
		// A new, empty cache replaces any earlier one, so credentials cached under a previous
		// configuration are not reused.
		AuthCacheValue.setAuthCache(new AuthCacheImpl()); // Habilita cache de autenticações
	}

}
