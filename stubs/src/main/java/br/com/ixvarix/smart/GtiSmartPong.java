package br.com.ixvarix.smart;

/**
 * Stand-in for the GTI Smart ping answer: the echoed id and the server time in epoch millis.
 */
public class GtiSmartPong {

	private String pong;
	private long time;

	public String getPong() {
		return pong;
	}

	public long getTimeAsLong() {
		return time;
	}
}
