/*
 * Static helpers that log server-connection failures in one Portuguese format, with the action
 * placeholder filled before the server URL.
 */
package br.com.ixvarix.printerproxy.utils;

import br.com.ixvarix.tinyhttp.restclient.ClientResponse;

import org.slf4j.Logger;

public class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * Logs only the exception message, not its stack trace.
     */
    public static void logarErroDesconhecidoConexaoServidor(Logger logger, String url, String acao, Throwable e) {
        logger.error("Erro desconhecido ao {} no servidor '{}': {}", acao, url, e.getMessage());
    }

    /**
     * Also logs the HTTP status, the response message and the response body.
     */
    public static void logarRetornoErroConexaoServidor(Logger logger, String url, String acao, ClientResponse resp) {
        logger.error("Erro ao {} no servidor '{}': HTTP {} - {} {}", acao, url, resp.getStatusCode(), resp.getMessage(),
                resp.getEntity());
    }
}
