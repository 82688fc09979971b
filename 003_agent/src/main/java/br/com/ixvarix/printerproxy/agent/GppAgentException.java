/*
 * Agent-side GppException carrying an error code, a cause and the arguments for the code's message
 * template, all passed straight to GppException.
 */
package br.com.ixvarix.printerproxy.agent;

import br.com.ixvarix.printerproxy.GppErrorCode;
import br.com.ixvarix.printerproxy.GppException;

public class GppAgentException extends GppException {

	private static final long serialVersionUID = 1L;

	public GppAgentException(GppErrorCode errorCode, Throwable cause, Object... msgArgs) {
		super(errorCode, cause, msgArgs);
	}
}
