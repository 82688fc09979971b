/*
 * Checks user credentials against the Gace authentication service and maps each result status to a
 * reply built by the base class. The static block configures the Gace client once, when the class
 * loads. A failure there is only logged, so the class still loads and later calls find the client
 * unregistered. A successful login stores the tenant id returned by the service, so the success
 * reply and later replies from this instance include it. This client offers no service status
 * control: containsServiceStatus is false and the three service methods return null.
 */
package br.com.ixvarix.printerproxy.custom.clients;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.custom.clients.annotations.Priority;
import br.com.ixvarix.printerproxy.utils.ExceptionUtils;
import br.com.gradeti.gace.client.Gace;
import br.com.gradeti.gace.client.GaceConfig;
import br.com.gradeti.gace.client.entity.AuthcResult;

import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Priority(1)
public class GaceClient extends Client {

    private static final Logger logger = LoggerFactory.getLogger(GaceClient.class);

    private static final String GRADETI_GACE_URL = "GRADETI_GACE_URL";
    private String tenantId;
    private String tenantName;

    static {
        try {
            logger.info("GACE using '{}'", System.getProperty(GRADETI_GACE_URL));
            new GaceConfig().config();
            logger.info("GACE configurado");
        } catch (Exception e) {
            logger.error("Problema em registrar o Aplicativo no Gace Config.", e);
        }

    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public String getTenantName() {
        return tenantName;
    }

    public GaceClient() {
    }

    public GaceClient(String tenantId) {
        this();
        this.tenantId = tenantId;
    }

    @Override
    public JsonObject checkCredentials(String stationName, String userLogin, String userPassword) {
        AuthcResult auth = null;
        try {
            if (!Gace.ensureClientIsRegistered()) {
                logger.debug("O Cliente GACE não está registrado");
            } else {
                logger.debug("Iniciando autenticação gace com usuário '{}' e estação '{}' com tenantId '{}'", userLogin, stationName, getTenantId());
                // A null password throws here, and the Throwable handler turns that into the
                // unavailable-server reply.
                auth = Gace.client().authenticate(userLogin, userPassword.toCharArray(), GppConstants.APP_CODIGO, stationName);
                if (auth.getStatus().equals(AuthcResult.AuthcStatus.OK)) {
                    logger.debug("Autenticado no gace usuário '{}' com tenantId '{}'", userLogin, auth.getUserProfile().getUserId().getEcokey());
                    // The tenant id is set before defaultSuccessMessage runs, so the success reply
                    // already carries the new tenantId.
                    this.tenantId = auth.getUserProfile().getUserId().getEcokey();
                    return defaultSuccessMessage();
                } else if (auth.getStatus().equals(AuthcResult.AuthcStatus.ERROR)) {
                    return defaultInvalidUserNameMessage();
                } else if (auth.getStatus().equals(AuthcResult.AuthcStatus.BLOCKED)) {
                    // Blocked, inactive and expired accounts all get priority -1, which sits
                    // between generic errors and invalid credentials.
                    return badStatusUserMessage("blocked user");
                } else if (auth.getStatus().equals(AuthcResult.AuthcStatus.INACTIVE)) {
                    return badStatusUserMessage("inactive user");
                } else if (auth.getStatus().equals(AuthcResult.AuthcStatus.EXPIRED)) {
                    return badStatusUserMessage("expired password");
                }
            }
        } catch (Throwable e) {
            logger.error("Falha: {}", e.getMessage(), e);
            ExceptionUtils.logarErroDesconhecidoConexaoServidor(logger, System.getProperty(GRADETI_GACE_URL), "autenticar no Gace", e);
            return defaultUnavailableServerMessage(System.getProperty(GRADETI_GACE_URL));
        }

        // Reached when the client is not registered, or when the status matches none of the five
        // handled values.
        return defaultUnknownErrorMessage();
    }

    private JsonObject badStatusUserMessage(String badStatus) {
        return customErrorMessage(new JsonObject()
                .put("reason", "Problem logging in: " + badStatus + ".")
                .put("priority", -1));
    }

    @Override
    public boolean containsServiceStatus() {
        return false;
    }

    @Override
    public JsonObject checkServiceStatus(String stationName) {
        return null;
    }

    @Override
    public JsonObject turnServiceOff(String stationNome, Integer port) {
        return null;
    }

    @Override
    public JsonObject turnServiceOn(String stationNome, Integer port) {
        return null;
    }

}
