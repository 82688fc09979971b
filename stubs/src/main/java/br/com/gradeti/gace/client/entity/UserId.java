package br.com.gradeti.gace.client.entity;

/**
 * Stand-in for the GACE user id: its ecokey (the tenant id).
 */
public class UserId {

	private final String ecokey;

	public UserId(String ecokey) {
		this.ecokey = ecokey;
	}

	public String getEcokey() {
		return ecokey;
	}
}
