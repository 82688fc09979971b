package br.com.ixvarix.printerproxy.custom.clients;

import io.vertx.core.json.JsonObject;

/**
 * A custom client: checks a unit's credentials and, when it has one, manages its service.
 */
public interface IClient {

    String getTenantId();

    String getTenantName();

    JsonObject checkCredentials(String stationName, String userLogin, String userPassword);

    boolean containsServiceStatus();

    JsonObject checkServiceStatus(String stationName);

    JsonObject turnServiceOff(String stationNome, Integer port);

    JsonObject turnServiceOn(String stationNome, Integer port);
}
