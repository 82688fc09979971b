/*
 * An application exception that can carry a GppErrorCode. With an error code, the message is
 * "code: formatted message", and the code is also registered with its arguments through
 * addMessageKey. The code is copied into an inner snapshot that keeps its template and code
 * string.
 */
package br.com.ixvarix.printerproxy;

import br.com.gradeti.fwk.exceptions.BaseException;

public class GppException extends BaseException {

    private static final long serialVersionUID = 1L;

    /**
     * This is set only by the error-code constructors; the message-only and cause-only
     * constructors leave it null.
     */
    private GppErrorCode gppErrorCode;

    public GppException() {
        super();
    }

    public GppException(String message, Throwable cause) {
        super(message, cause);
    }

    public GppException(String message) {
        super(message);
    }

    public GppException(Throwable cause) {
        super(cause);
    }

    public GppException(GppErrorCode errorCode, Throwable cause, Object... msgArgs) {
        super(buildErrorMessage(errorCode, msgArgs), cause);
        // Stores a copy that holds only the template and code strings, so the exception does not
        // keep the caller's error-code object.
        this.gppErrorCode = new GppErrorCodeClone(errorCode);
        this.addMessageKey(this.gppErrorCode.code(), msgArgs);
    }

    public GppException(GppErrorCode errorCode, Object... msgArgs) {
        // Delegates with a null cause, so the message and key are built the same way as with a
        // cause.
        this(errorCode, null, msgArgs);
    }

    private static String buildErrorMessage(GppErrorCode error, Object... msgArgs) {
        return error.code() + ": " + error.message(msgArgs);
    }

    public GppErrorCode getGppErrorCode() {
        return gppErrorCode;
    }

    private class GppErrorCodeClone implements GppErrorCode {

        private static final long serialVersionUID = 1L;
        private String messageTemplate;
        private String code;

        public GppErrorCodeClone(GppErrorCode err) {
            this.messageTemplate = err.messageTemplate();
            this.code = err.code();
        }

        @Override
        public String messageTemplate() {
            return messageTemplate;
        }

        @Override
        public String message(Object... args) {
            // Formats from the copied template through the shared ErrorCodeUtil, so the output
            // matches the one for the original code.
            return ErrorCodeUtil.message(this, args);
        }

        @Override
        public String code() {
            return code;
        }

    }

}
