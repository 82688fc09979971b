package br.com.gradeti.gace.client;

import br.com.gradeti.gace.client.entity.AuthcResult;
import br.com.gradeti.gace.client.entity.AuthcResult.AuthcStatus;
import br.com.gradeti.gace.client.entity.UserId;
import br.com.gradeti.gace.client.entity.UserProfile;

import java.util.Arrays;
import java.util.Properties;

/**
 * Stand-in for the GACE sign-in service: checks login and password against the users file that
 * GaceConfig loaded and answers the user's status and ecokey (the tenant id).
 */
public class Gace {

	private static volatile Gace client;

	private final Properties users;

	private Gace(Properties users) {
		this.users = users;
	}

	static void register(Properties users) {
		client = new Gace(users);
	}

	public static boolean ensureClientIsRegistered() {
		return client != null;
	}

	public static Gace client() {
		return client;
	}

	/**
	 * ERROR for an unknown login or a wrong password; otherwise the user's status.
	 */
	public AuthcResult authenticate(String login, char[] password, String appCode, String station) {
		String entry = users.getProperty(login);
		if (entry == null) {
			return new AuthcResult(AuthcStatus.ERROR, null);
		}
		String[] fields = entry.split(";", -1);
		if (!Arrays.equals(fields[0].toCharArray(), password)) {
			return new AuthcResult(AuthcStatus.ERROR, null);
		}
		return new AuthcResult(AuthcStatus.valueOf(fields[1].trim()), new UserProfile(new UserId(fields[2].trim())));
	}
}
