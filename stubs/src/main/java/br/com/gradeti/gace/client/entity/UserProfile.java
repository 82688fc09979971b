package br.com.gradeti.gace.client.entity;

/**
 * Stand-in for the GACE user profile.
 */
public class UserProfile {

	private final UserId userId;

	public UserProfile(UserId userId) {
		this.userId = userId;
	}

	public UserId getUserId() {
		return userId;
	}
}
