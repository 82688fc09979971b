/*
 * Authenticator that answers only proxy challenges, taking the credentials from a Properties
 * object.
 */
package br.com.ixvarix.printerproxy.agent.net;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Properties;

/**
 * Responde a autenticação do proxy com http.proxyUser/http.proxyPassword das propriedades dadas.
 */
public class ProxyAuthenticator extends Authenticator {

	/**
	 * Held by reference, so later changes to the same Properties object are seen.
	 */
	private final Properties props;

	public ProxyAuthenticator(Properties props) {
		this.props = props;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		String user = props.getProperty("http.proxyUser");
		// Server challenges and a missing user both get null, meaning no credentials are sent.
		if (getRequestorType() != RequestorType.PROXY || user == null) {
			return null;
		}
		// A missing password is sent as an empty one.
		return new PasswordAuthentication(user, props.getProperty("http.proxyPassword", "").toCharArray());
	}
}
