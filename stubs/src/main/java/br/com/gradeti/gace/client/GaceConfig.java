package br.com.gradeti.gace.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Stand-in for the GACE sign-in service's client setup. config() reads the users file named by
 * the GRADETI_GACE_URL system property (a file: URL). One line a user:
 * login=password;STATUS;ecokey, STATUS one of OK, BLOCKED, INACTIVE, EXPIRED.
 */
public class GaceConfig {

	public static final String GRADETI_GACE_URL = "GRADETI_GACE_URL";

	public void config() throws IOException {
		String url = System.getProperty(GRADETI_GACE_URL);
		if (url == null) {
			throw new IOException(GRADETI_GACE_URL + " não definido");
		}
		Properties users = new Properties();
		try (InputStream in = new URL(url).openStream()) {
			users.load(in);
		}
		Gace.register(users);
	}
}
