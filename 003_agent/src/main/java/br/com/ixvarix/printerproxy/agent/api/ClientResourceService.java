/*
 * Handles remote (RMI) requests to check credentials, check service status and turn a station's
 * service on or off, passing each to a custom client and returning that client's JsonObject reply
 * as JSON text, or null when the client returns null. When a tenant id is given, one client chosen
 * by `ClientUtils.getCustomClientByTenantId` handles the call. `checkCredentials` alone also
 * accepts a null tenant id and then asks every client from `ClientUtils.getAllCustomClients`.
 * `turnServiceOn` and `turnServiceOff` share one private helper that picks the direction from a
 * flag.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.custom.clients.IClient;
import br.com.ixvarix.printerproxy.custom.clients.util.ClientUtils;

import io.vertx.core.json.JsonObject;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Comparator;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Building an instance exports it for remote calls through `UnicastRemoteObject`, which is why the
 * constructor declares `RemoteException`.
 */
public class ClientResourceService extends UnicastRemoteObject implements ClientResourceApi {
  private static final long serialVersionUID = 1L;
  private static final Logger logger = LoggerFactory.getLogger(ClientResourceService.class);
  
  public ClientResourceService() throws RemoteException { }

  /**
   * Takes one of two paths depending on whether `tenantId` is null; both return a JSON string or
   * null.
   */
  @Override
  public String checkCredentials(String tenantId, String stationName, String userLogin, String userPassword) throws RemoteException {
    logger.info("Verificando credencial para tenantId[{}], stationName[{}], userLogin[{}]", tenantId, stationName, userLogin);
    if (tenantId != null) {
      IClient client = ClientUtils.getCustomClientByTenantId(tenantId);
      logger.info("Tentando cliente do tipo {}", client.getClass().getSimpleName());
      JsonObject result = client.checkCredentials(stationName, userLogin, userPassword);
      logger.debug("irá retornar: {}", result);
      // Converting here keeps a null reply as a Java null instead of the text "null".
      return result != null ? result.toString() : null;
    } else {
      // Sem tenantId, tenta todos os clientes: retorna o primeiro sucesso ou,
      // se nenhum tiver sucesso, a falha de menor prioridade.
      final TreeSet<JsonObject> results = new TreeSet<JsonObject>(
          new Comparator<JsonObject>() {
            // Failures are ordered by ascending "priority"; a missing one ranks last, as an unknown
            // problem (Integer.MAX_VALUE) does. The TreeSet treats equal priorities as the same
            // element, so only the first failure added with a given priority is kept.
            public int compare(JsonObject j1, JsonObject j2) {
              return j1.getInteger("priority", Integer.MAX_VALUE).compareTo(j2.getInteger("priority", Integer.MAX_VALUE));
            }
          });
      // Clients are tried in the order the list gives them. For example, if the first two clients
      // fail with priorities 3 and 1 and the third succeeds, the third reply is returned at once
      // and any later clients are not tried. If all three fail with priorities 3, 1 and 5, the
      // priority 1 reply is returned.
      for (IClient c : ClientUtils.getAllCustomClients()) {
          logger.debug("Tentando cliente classe {}", c.getClass().getSimpleName());
          JsonObject result = c.checkCredentials(stationName, userLogin, userPassword);
          // A client that returns null is skipped; a reply without "success" counts as a failure.
          if (result == null) {
            continue;
          }
          // With the default of false, a reply whose "success" is missing or false goes into the
          // failure set.
          if (result.getBoolean("success", false)) {
            logger.debug("irá retornar: {}", result.toString());
            return result.toString();
          } else {
            logger.debug("Não teve sucesso. Mensagem adicionada, possivel de ir para front-end: {}", result.toString());
            results.add(result);
          }
      }
      // The set is empty when there are no clients or when every client returned null, so the
      // caller then gets null.
      if (!results.isEmpty()) {
        logger.debug("irá retornar: {}", results.first().toString());
        return results.first().toString();
      } else {
        return null;
      }
    }
  }
  
  @Override
  public String checkServiceStatus(String tenantId, String stationName) throws RemoteException {
    logger.info("Verificando status do servico para tenantId[{}], stationName[{}]", tenantId, stationName);
    IClient client = ClientUtils.getCustomClientByTenantId(tenantId);
    logger.info("Tentando cliente do tipo {}", client.getClass().getSimpleName());
    JsonObject status = client.checkServiceStatus(stationName);
    logger.debug("irá retornar: {}", status);
    return status != null ? status.toString() : null;
  }

  @Override
  public String turnServiceOn(String tenantId, String stationName, Integer port) throws RemoteException {
    logger.info("Tornando o serviço on");

    return turnServiceOnOff(tenantId, stationName, port, true);
  }

  @Override
  public String turnServiceOff(String tenantId, String stationName, Integer port) throws RemoteException {
    logger.info("Tornando o serviço off");

    return turnServiceOnOff(tenantId, stationName, port, false);
  }

  /**
   * `ativar` true calls `turnServiceOn` and false calls `turnServiceOff`. The same tenant lookup
   * and null-to-null conversion apply in both cases.
   */
  private String turnServiceOnOff(String tenantId, String stationName, Integer port, boolean ativar) throws RemoteException {
    logger.info("Serviço para tenantId[{}], stationName[{}] e port[{}]", tenantId, stationName, port);
    IClient client = ClientUtils.getCustomClientByTenantId(tenantId);
    logger.info("Tentando cliente do tipo {}", client.getClass().getSimpleName());
    JsonObject result = ativar ? client.turnServiceOn(stationName, port) : client.turnServiceOff(stationName, port);
    return result != null ? result.toString() : null;
  }

  /**
   * Returns the chosen client's boolean unchanged; there is no JSON conversion here.
   */
  @Override
  public boolean containsServiceStatus(String tenantId) throws RemoteException {
    logger.info("Contém status de serviço para tenantId[{}]]", tenantId);
    IClient client = ClientUtils.getCustomClientByTenantId(tenantId);
    logger.info("Tentando cliente do tipo {}", client.getClass().getSimpleName());
    return client.containsServiceStatus();
  }

}
