/*
 * Enumerates the agent's error codes GPP-A0001 to GPP-A0009 with Portuguese message templates.
 * message() passes the constant and its arguments to ErrorCodeUtil to build the text.
 */
package br.com.ixvarix.printerproxy.agent;

import br.com.ixvarix.printerproxy.ErrorCodeUtil;
import br.com.ixvarix.printerproxy.GppErrorCode;

/**
 * Erros do gpp-agent. GPP-A codes; templates with {} expect matching arguments in message().
 */
public enum AgentError implements GppErrorCode {

	SMART_PING("GPP-A0001", "Erro ao pingar o GTI Smart."),
	SMART_PING_UNEXPECTED("GPP-A0002", "Erro inesperado ao pingar o GTI Smart."),
	SMART_PING_TCP("GPP-A0003", "Erro ao testar a conexão com o GTI Smart."),
	SMART_PING_UNEXPECTED_TCP("GPP-A0004", "Erro inesperado ao testar a conexão com o GTI Smart."),

	SERVER_REGISTRY_UNAVAILABLE("GPP-A0005", "Servidor de registro indisponível. Tente novamente mais tarde."),
	SERVER_REGISTRY_BAD_REQUEST("GPP-A0006", "O servidor de registro recusou a requisição. Verifique os dados da instalação."),
	SERVER_REGISTRY_CONNECTION("GPP-A0007", "Não consegui me conectar ao servidor de registro."),
	SERVER_REGISTRY_GENERIC("GPP-A0008", "Erro ao registrar o agente no servidor."),

	/**
	 * The only template with placeholders: it takes two arguments, the database first and the
	 * error second.
	 */
	DB_CONNECTION_ERROR("GPP-A0009", "Erro ao conectar ao banco de dados {}: {}");

	private final String code;
	private final String msgTemplate;

	AgentError(String code, String msgTemplate) {
		this.code = code;
		this.msgTemplate = msgTemplate;
	}

	@Override
	public String code() {
		return code;
	}

	public String message(Object... args) {
		return ErrorCodeUtil.message(this, args);
	}

	/**
	 * Returns the raw template with its {} markers unfilled.
	 */
	public String messageTemplate() {
		return msgTemplate;
	}
}
