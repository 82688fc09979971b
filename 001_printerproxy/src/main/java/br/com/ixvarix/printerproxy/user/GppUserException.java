package br.com.ixvarix.printerproxy.user;

import br.com.ixvarix.printerproxy.GppException;

/**
 * Erro do lado do usuário (backend e impressão), sempre com um {@link UserError}.
 */
public class GppUserException extends GppException {

	private static final long serialVersionUID = 1L;

	public GppUserException(UserError error, Object... msgArgs) {
		super(error, msgArgs);
	}

	public GppUserException(UserError error, Throwable cause, Object... msgArgs) {
		super(error, cause, msgArgs);
	}
}
