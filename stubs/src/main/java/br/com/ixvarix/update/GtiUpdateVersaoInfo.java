package br.com.ixvarix.update;

/**
 * Stand-in for the update service's version description.
 */
public class GtiUpdateVersaoInfo {

	private final String ver;

	public GtiUpdateVersaoInfo(String ver) {
		this.ver = ver;
	}

	public String getVer() {
		return ver;
	}
}
