/*
 * Serves the 'installation-info' event bus address: a GET method header reads the installation
 * record from the agent, and any other method saves one. get creates and stores a record with a
 * random installId when the agent has none, and on a remote failure falls back to the local
 * InstallationInfoRepository, marking the reply readonly. save checks the unit's credentials
 * through the client API, then registers the installation and stores it only once tenant name and
 * agentId come back. Exceptions escaping either path become a failure reply built by
 * VertxExceptions.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.VertxExceptions;
import br.com.ixvarix.printerproxy.agent.api.ClientResourceApi;
import br.com.ixvarix.printerproxy.agent.api.InstallationResourceApi;
import br.com.ixvarix.printerproxy.agent.api.RegistryResourceApi;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.config.UnitIdentification;
import br.com.ixvarix.printerproxy.user.GppUserException;
import br.com.ixvarix.printerproxy.user.UserError;
import br.com.ixvarix.printerproxy.user.backend.repo.InstallationInfoRepository;
import br.com.ixvarix.smart.GppRegistry;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;

import java.rmi.RemoteException;
import java.util.UUID;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper para gpp-agent; trata problemas associados a infra de comunicação próprias do gpp-agent.
 */
public class UInstallationResourceVert extends AbstractVerticle {

	private static final Logger logger = LoggerFactory.getLogger(UInstallationResourceVert.class);
	
	@Override
	public void start(Future<Void> startFuture) throws Exception {
		vertx.eventBus().consumer("installation-info", message -> consume(message));
		
		startFuture.complete();
	}

	private void consume(Message<?> m) {
		String method = null;
		try {
			// The header is set by UIServerBoostrapVertx.delegate; a message without it is treated
			// as a save.
			method = m.headers().get("method");
			if(HttpMethod.GET.name().equals(method)) {
				get(m);
			}
			else {
				save(m);
			}
		}
		catch(Exception e) {
			logger.error("Erro {} installation-info", method, e);
			// -1 is the failure code; the text comes from VertxExceptions.handle, which delegate
			// can unpack back into a reason key.
			m.fail(-1,VertxExceptions.instance().handle(e));
		}
	}

	private void save(Message<?> m) {
		logger.debug("SaveInstallationInfo (Unit)");

		try {
			JsonObject entity = (JsonObject) m.body();
			UnitIdentification unit = entity.mapTo(UnitIdentification.class);
			InstallationResourceApi api = (InstallationResourceApi) GppClientRegistry.instance().lookup("InstallationResourceApi");
			ClientResourceApi clientApi = (ClientResourceApi) GppClientRegistry.instance().lookup("ClientResourceApi");
			InstallationInfo info = api.info();
			// The credential check answers JSON text that must hold a boolean 'success' and, when
			// valid, 'tenantId'.
			JsonObject result = 
					new JsonObject(clientApi.checkCredentials(null, unit.getExternalId(), unit.getExternalUserLogin(), unit.getExternalUserPassword()));
			// A failed check is passed back unchanged, and nothing is registered or saved.
			if(!result.getBoolean("success")) {
				m.reply(result);
				logger.debug("Selecionada mensagem: {}", result);
				return;
			}
			
			final JsonObject json = new JsonObject().put("success", true);
			JsonObject content = new JsonObject().put("isLicenseValid", true);
			if(info != null) {
				content.put("agentId", info.getAgentId());
				content.put("mpfw", info.getMpfw());
			}
			json.put("content", content );
			
			// Primeira instalação: o gpp-agent ainda não tem dados, então cria-os como no GET.
			if(info == null) {
				info = new InstallationInfo();
				info.setInstallId(UUID.randomUUID().toString());
			}
			info.setTenantId(result.getString("tenantId"));
			// mpfw is set to false on every save.
			info.setMpfw(false);
			// The password is blanked before the unit is attached, so neither the registry call
			// nor the stored record receives it.
			unit.setExternalUserPassword("");
			info.setUnit(unit);
			try {
				// Registra a instalação primeiro; só grava localmente se o registro retornar tenant e agentId.
				RegistryResourceApi registerInstallationApi = (RegistryResourceApi)GppClientRegistry.instance().lookup("RegistryResourceApi");
				GppRegistry reg = registerInstallationApi.identity(info);
				// Without a tenant name and agentId nothing is saved and the failure is replied.
				if(reg == null || Strings.isBlank(reg.getTenantName()) || Strings.isBlank(reg.getAgentId())) {
					m.reply(new JsonObject().put("success", false).put("reason", "The registry did not identify this installation. Try again later."));
					return;
				}
				info.setTenantName(reg.getTenantName());
				info.setAgentId(reg.getAgentId());
				// Saved only after tenant name and agentId are copied from the registry, so a
				// record stored here carries both.
				api.save(info);
				m.reply(result);
			}
			catch(Exception e) {
				// Any failure in registering or saving replies with this contact-failure reason,
				// then rethrows toward consume.
				m.reply(new JsonObject().put("success", false).put("reason", "I could not contact 'VB360 - GTI Printer Proxy Agent' service. Try reopen this window. If it not works, try log off and login."));
				throw e;
			}
		} catch (RemoteException e) {
			// A RemoteException from the lookups, info or checkCredentials is wrapped as
			// RMI_REMOTE_EXCEPTION for consume's handler.
			throw new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e);
		}
	}
	
	private void get(Message<?> m) throws Exception {
		logger.debug("GetInstallationInfo");

		try {
			InstallationResourceApi api = (InstallationResourceApi) GppClientRegistry.instance().lookup("InstallationResourceApi");
			InstallationInfo info = api.info();
			// First use: a record holding only a random UUID installId is created and stored in
			// the agent.
			if(info == null) {
				info = new InstallationInfo();
				info.setInstallId(UUID.randomUUID().toString());
				api.save(info);
			}
			JsonObject json = JsonObject.mapFrom(info);
			if(info.getUnit() != null) {
				info.getUnit().setExternalUserLogin(null);
			}
			// isLicenseValid is set to true in both the agent and the fallback reply.
			json.put("isLicenseValid", true);
			logger.debug("InstallationInfo, from user folder: {}", json);
			
			m.reply(new JsonObject().put("success", true).put("content", json));
		} catch (GppUserException|RemoteException e) {
			logger.error("Erro ao recuperar InstallationInfo via gpp-agent. Vou retornar os dados em modo READ-ONLY.", new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e));
			InstallationInfo info = new InstallationInfoRepository().info();
			// With no local record either, an empty InstallationInfo is returned, still with
			// success true.
			if(info == null) {
				logger.warn("Não encontrei o arquivo 'whoami.dat'. Retorno conteúdo default.");
				info = new InstallationInfo();
			}
			JsonObject json = JsonObject.mapFrom(info);
			json.put("isLicenseValid", true);
			json.put("readonly", true);
			logger.debug("InstallationInfo, from whoami.dat: {}", json);
			
			m.reply(new JsonObject().put("success", true).put("content", json));
		}
	}

}
