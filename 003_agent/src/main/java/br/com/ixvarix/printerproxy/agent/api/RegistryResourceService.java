/*
 * Registers an agent installation with the GTI Smart registry endpoint for its tenant and returns
 * the registry record that comes back. `identity` checks the installation info, then posts it as
 * JSON with fixed timeouts and identifying headers. It parses the reply into `GppRegistry`. HTTP
 * error statuses, transport failures and other exceptions each become a `GppException` with its
 * own `AgentError` code, and each failure is logged with the URL.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.GppException;
import br.com.ixvarix.printerproxy.agent.AgentError;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.utils.ExceptionUtils;
import br.com.ixvarix.smart.GppRegistry;
import br.com.ixvarix.smart.GtiSmartClient;
import br.com.ixvarix.tinyhttp.httpclient.ClientUtils;
import br.com.ixvarix.tinyhttp.httpclient.HttpClientConfig;
import br.com.ixvarix.tinyhttp.restclient.ClientResponse;
import br.com.ixvarix.tinyhttp.restclient.ClientRuntimeException;
import br.com.ixvarix.tinyhttp.restclient.JsonHelper;
import br.com.ixvarix.tinyhttp.restclient.Resource;
import br.com.ixvarix.tinyhttp.restclient.ResourceImpl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obadaro.jinah.common.util.Preconditions;

import java.net.URI;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistryResourceService extends UnicastRemoteObject implements RegistryResourceApi {
  private static final long serialVersionUID = 1L;
  private static final Logger logger = LoggerFactory.getLogger(RegistryResourceService.class);
  
  // HTTP CLIENT
  private static final int CONNECT_TIMEOUT = 30000;
  private static final int READ_TIMEOUT = 30000;
  /**
   * Header names sent with each registry request; the MCID and tenant headers both carry the
   * tenant id.
   */
  private static final String H_MCID = "X-GTI-MCID";
  private static final String H_TENANT_ID = "GTI-Tenant-ID";
  private static final String H_APP_KEY = "X-GTI-APP";
  private static final String H_APP_VERSION = "X-GTI-APP-VERSION";
  
  public RegistryResourceService() throws RemoteException { }

  /**
   * A single Gson instance per service, given to `JsonHelper` so it can serialize the posted info
   * and parse the reply.
   */
  private Gson gson = new GsonBuilder().create();
  
  /**
   * A null info or blank install id fails the argument checks, while a blank tenant id fails the
   * state check.
   */
  @Override
  public GppRegistry identity(InstallationInfo info) {
    Preconditions.checkArgumentNotNull(info, "InstallationInfo is required");
    Preconditions.checkArgument(Strings.isNotBlank(info.getInstallId()), "Installation ID is required");
    Preconditions.checkState(Strings.isNotBlank(info.getTenantId()), "Tenant ID is required");
    
    // For tenant "abc" the URL is the Smart host followed by "/gti-smart/api/v1/gpp-registry/abc".
    final String url = GtiSmartClient.host() + "/gti-smart/api/v1/gpp-registry/" + info.getTenantId();
    try {
      Resource rs = new ResourceImpl(new URI(url), new HttpClientConfig(CONNECT_TIMEOUT, READ_TIMEOUT), new JsonHelper(gson));
      rs.contentType("application/json");
      rs.header(H_MCID, info.getTenantId());
      rs.header(H_TENANT_ID, info.getTenantId());
      rs.header(H_APP_KEY, "YOUR_APP_KEY");
      rs.header(H_APP_VERSION, GppConstants.APP_VERSION);
      ClientResponse resp = rs.post(info);
      // Which statuses count as errors is decided by `ClientUtils.isErrorCode`. Among those, 500
      // and above map to unavailable and the rest, for example 404, map to bad request.
      if (ClientUtils.isErrorCode(resp.getStatusCode())) {
        ExceptionUtils.logarRetornoErroConexaoServidor(logger, url, "verificar registro do agente", resp);
        
        if (resp.getStatusCode() >= 500) {
          throw new GppException(AgentError.SERVER_REGISTRY_UNAVAILABLE);
        } else {
          throw new GppException(AgentError.SERVER_REGISTRY_BAD_REQUEST);
        }
      }
      return resp.getEntity(GppRegistry.class);
    } catch (ClientRuntimeException e) {
      ExceptionUtils.logarErroDesconhecidoConexaoServidor(logger, url, "verificar registro do agente", e);
      // Only the message of the transport failure is kept, wrapped in a new `Exception`.
      throw new GppException(AgentError.SERVER_REGISTRY_CONNECTION, new Exception(e.getMessage()));
    } catch (GppException e) {
      throw e;
    } catch (Exception e) {
      ExceptionUtils.logarErroDesconhecidoConexaoServidor(logger, url, "verificar registro do agente", e);
      throw new GppException(AgentError.SERVER_REGISTRY_GENERIC, e);
    }
  }

}
