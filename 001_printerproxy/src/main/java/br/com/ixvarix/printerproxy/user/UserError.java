/*
 * Lists the error codes the user agent raises, each pairing a code with a message template whose
 * {} slots take arguments. Building the final message is left to ErrorCodeUtil. Codes prefixed
 * GPP-U cover the gpp-agent connection, user data and print logging, and GPP-P covers printing.
 */
package br.com.ixvarix.printerproxy.user;

import br.com.ixvarix.printerproxy.ErrorCodeUtil;
import br.com.ixvarix.printerproxy.GppErrorCode;

public enum UserError implements GppErrorCode {

	/**
	 * Its template has exactly one {} slot.
	 */
	JUST_FOR_UNIT_TEST("GPP-TEST", "Mensagem de teste. Um arg = {}"),
	RMI_SEM_CONEXAO("GPP-U0001", "Não consigui me conectar ao gpp-agente. Verifique o serviço."),
	RMI_NOT_READY("GPP-U0002", "A conexão com gpp-agente não está ativa. Verifique o serviço. Se estiver ok, experimente fazer logoff e login novamente."),
	RMI_LOOKUP_CAST("GPP-U0003", "Erro interno - ClassCastException ao retornar o serviço '{}'."),
	RMI_LOOKUP_NOT_BOUND("GPP-U0004", "Erro interno - Não existe serviço com nome '{}'."),
	RMI_LOOKUP("GPP-U0005", "Erro interno - Erro ao acessar gpp-agent para obter o serviço '{}'."),
	RMI_REMOTE_EXCEPTION("GPP-U0006", "Erro interno - Erro ao utilizar serviço do gpp-agent. Verifique o serviço."),
	
	WRITE_USER_DATA("GPP-U0007", "Não consegui salvar os dados para o usuário. Provável causa: {}"),
	READ_USER_DATA("GPP-U0008", "Não consegui recuperar os dados para o usuário. Provável causa: {}"),
	
	PRINT_LOG_TO_FILE("GPP-U0009", "Erro ao salvar dados de impressão em arquivo."),
	PRINT_LOG_UNEXPECTED("GPP-U0010", "Erro inesperado ao salvar dados de impressão."),
	PRINT_LOG_SYNC_DIR("GPP-U0011", "Erro ao criar diretório para sincronização de impressões."),

	PRN_JOB_CANCELED("GPP-P0001", "A impressão foi cancelada (pelo usuário?)."),
	PRN_JOB_FAILED("GPP-P0002", "Não foi possível enviar a impressão."),
	PRN_REQUIRES_ATTENTION("GPP-P0003", "Não posso prosseguir com a impressão. Verifique a impressora: papel, tinta, cartucho, etc."),
	PRN_COMMAND_ERROR("GPP-P0004", "Erro ao enviar comando de impressão: {}"),
	PRN_NOT_EXISTS("GPP-P0005", "A impressora '{}' não existe!"),
	PRN_NO_DATA("GPP-P0006", "Recebi comando de impressão sem dados. Nada a imprimir. Job: {}"),
	PRN_NOT_DEFINED("GPP-P0007", "Não há impressora definida! Verifique configurações."),
	PRN_BAD_REQUEST("GPP-P0008", "Requisição inválida. Verifique a estrutura dos dados enviados. {}");

	/**
	 * code is the identifier, for example GPP-U0001; msgTemplate is the text with its {} slots
	 * still unfilled.
	 */
	private final String code;
	private final String msgTemplate;

	UserError(String code, String msgTemplate) {
		this.code = code;
		this.msgTemplate = msgTemplate;
	}

	@Override
	public String code() {
		return code;
	}

	/**
	 * Builds the final text by passing this constant and args to ErrorCodeUtil.message, which
	 * decides how args fill the {} slots. For PRN_NOT_EXISTS, one argument matches the single slot
	 * inside the quotes.
	 */
	public String message(Object... args) {
		return ErrorCodeUtil.message(this, args);
	}

	/**
	 * Returns the raw template, {} slots included, without substituting any argument.
	 */
	public String messageTemplate() {
		return msgTemplate;
	}
}
