package br.com.ixvarix.printerproxy;

import java.io.Serializable;

/**
 * An error code with its message template; {} in the template takes the message arguments in
 * order.
 */
public interface GppErrorCode extends Serializable {

    String code();

    String messageTemplate();

    String message(Object... args);
}
