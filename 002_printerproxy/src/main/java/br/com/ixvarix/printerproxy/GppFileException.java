/*
 * A GppException for file errors, where each ErrorType's template takes the path given to the
 * constructor as its only argument.
 */
package br.com.ixvarix.printerproxy;

public class GppFileException extends GppException {

    private static final long serialVersionUID = 1L;

    /**
     * Each constant pairs a code with a template; message delegates to ErrorCodeUtil, which puts
     * the path where the template's {} stands.
     */
    public enum ErrorType implements GppErrorCode {
        NOT_A_FILE("GPP-F0001", "O caminho '{}' não é um arquivo."),
        READ_ACCESS("GPP-F0002", "Sem permissão de leitura em '{}'."),
        READING("GPP-F0003", "Erro ao ler o arquivo '{}'."),
        WRITING("GPP-F0004", "Erro ao gravar o arquivo '{}'.");

        private final String code;
        private final String msgTemplate;

        ErrorType(String code, String msgTemplate) {
            this.code = code;
            this.msgTemplate = msgTemplate;
        }

        @Override
        public String code() {
            return code;
        }

        @Override
        public String messageTemplate() {
            return msgTemplate;
        }

        @Override
        public String message(Object... args) {
            return ErrorCodeUtil.message(this, args);
        }
    }

    public GppFileException(ErrorType type, String path) {
        super(type, path);
    }

    /**
     * Same message argument as the other constructor, keeping the cause as well.
     */
    public GppFileException(ErrorType type, String path, Throwable cause) {
        super(type, cause, path);
    }
}
