package br.com.gradeti.gace.client.entity;

/**
 * Stand-in for the GACE authentication answer.
 */
public class AuthcResult {

	public enum AuthcStatus {
		OK, ERROR, BLOCKED, INACTIVE, EXPIRED
	}

	private final AuthcStatus status;
	private final UserProfile userProfile;

	public AuthcResult(AuthcStatus status, UserProfile userProfile) {
		this.status = status;
		this.userProfile = userProfile;
	}

	public AuthcStatus getStatus() {
		return status;
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}
}
