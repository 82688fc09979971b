package br.com.ixvarix.update;

/**
 * Stand-in for the update service's client setup: which application, version, tenant and
 * installation GtiUpdateTask looks for updates for.
 */
public class GtiUpdate {

	private static final GtiUpdate INSTANCE = new GtiUpdate();

	private volatile String version;

	public static GtiUpdate instance() {
		return INSTANCE;
	}

	public void setup(String app, String version, String tenantId, String installId) {
		this.version = version;
	}

	String getVersion() {
		return version;
	}
}
