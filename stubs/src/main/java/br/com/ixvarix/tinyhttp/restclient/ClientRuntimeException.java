package br.com.ixvarix.tinyhttp.restclient;

/**
 * Stand-in for the tinyhttp failure thrown when a request cannot be made at all.
 */
public class ClientRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ClientRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
