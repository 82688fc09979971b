package br.com.ixvarix.smart;

/**
 * Stand-in for the GTI Smart client's failure: the server could not be reached or answered
 * something unexpected.
 */
public class GtiSmartException extends Exception {

	private static final long serialVersionUID = 1L;

	public GtiSmartException(String message, Throwable cause) {
		super(message, cause);
	}
}
