package br.com.ixvarix.tinyhttp.httpclient;

/**
 * Stand-in for the tinyhttp client helpers the project calls.
 */
public final class ClientUtils {

	private ClientUtils() {
	}

	/**
	 * 4xx and 5xx are error codes.
	 */
	public static boolean isErrorCode(int statusCode) {
		return statusCode >= 400;
	}
}
