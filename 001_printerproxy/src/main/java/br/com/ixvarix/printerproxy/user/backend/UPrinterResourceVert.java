/*
 * Backs the "printer", "printers" and "printers-models" event-bus addresses for the OS user
 * running this JVM, keyed by the user.name system property. At startup it copies the ":recente"
 * printer record to that user when the user has none and a print service with that name exists.
 * "printer" reads or saves the user's PrinterDetail through the remote PrinterResourceApi, and a
 * save also publishes "printer-changed" and clears a legacy-migration flag. "printers" lists the
 * printers from PrinterProxyService, and "printers-models" returns a fixed model list.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.VertxExceptions;
import br.com.ixvarix.printerproxy.agent.api.InstallationResourceApi;
import br.com.ixvarix.printerproxy.agent.api.PrinterResourceApi;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.config.PrinterDetail;
import br.com.ixvarix.printerproxy.config.PrinterInfo;
import br.com.ixvarix.printerproxy.config.PrinterModel;
import br.com.ixvarix.printerproxy.user.GppUserException;
import br.com.ixvarix.printerproxy.user.UserError;
import br.com.ixvarix.printerproxy.user.printing.PrinterProxyService;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UPrinterResourceVert extends AbstractVerticle {

	private static final Logger	logger	= LoggerFactory.getLogger(UPrinterResourceVert.class);

	@Override
	public void start(Future<Void> startFuture) throws Exception {
		vertx.eventBus().consumer("printer", event -> consume(event));
		vertx.eventBus().consumer("printers", event -> printers(event));
		vertx.eventBus().consumer("printers-models", event -> printersModels(event));

		// =============================================================================================================================
		// Usa a última impressora configurada no proxy quando o usuário
		// ainda não tem uma selecionada
		try {
			PrinterResourceApi api = (PrinterResourceApi) GppClientRegistry.instance().lookup("PrinterResourceApi");
			String user = System.getProperty("user.name");
			// Recuperar a impressora selecionada deste usuário
			PrinterDetail pd = api.get(user);
			// This only runs when nothing is stored for this user, so an existing selection is
			// never overwritten at startup.
			if (pd == null) { // Não tem configuração guardada para este user
				logger.info("Usuário {} sem impressora selecionada. Vou utilizar a última configuração conhecida.", user);
				pd = api.get(":recente");
				if (pd != null) { // Afinal, eu conhecia alguma configuração
					// Ok, esta impressora esta instalada no sistema, eu a reconfiguro, para uso pela
					// sessão logada
					if (PrinterProxyService.getService(pd.getName()) != null) {
						api.save(pd, user);
						logger.info("Impressora selecionada para o usuário {}: {}", user, pd.getName());
					}

				} else { // Eu não conhecia uma impressora anterior para poder configurar
					logger.info("Não há configuração de impressora anterior. O usuário deverá selecionar.");
				}
			}
		} catch (RemoteException | GppUserException e) {
			// Failures of the lookup or remote calls are only logged and start still completes, so
			// the verticle deploys anyway.
			logger.error("Erro ao recuperar informação de impressora selecionada.", new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e));
		}
		// =============================================================================================================================
		startFuture.complete();

	}

	private void consume(Message<?> m) {
		String method = null;
		try {
			method = m.headers().get("method");
			// Any method header other than "GET", including none, saves.
			if (HttpMethod.GET.name().equals(method)) {
				getPrinterDetail(m);
			} else {
				savePrinterDetail(m);
			}
		} catch (Exception e) {
			logger.error("Erro {} printer", method, e);
			// A RemoteException from the branches arrives wrapped in GppUserException, and every
			// failure is reported with code -1.
			m.fail(-1, VertxExceptions.instance().handle(e));
		}
	}

	private void savePrinterDetail(Message<?> m) {
		String userid = System.getProperty("user.name");
		logger.debug("SavePrinterDetail para user {}", userid);
		try {
			// A body that is not a JsonObject fails this cast and reaches the catch in consume.
			final JsonObject entity = (JsonObject) m.body();
			PrinterDetail pd = entity.mapTo(PrinterDetail.class);
			PrinterResourceApi api = (PrinterResourceApi) GppClientRegistry.instance().lookup("PrinterResourceApi");
			api.save(pd, userid); // Salvar configuração para este user
			// publica evento de mudança de impressora
			vertx.eventBus().publish("printer-changed", pd.getName());
			m.reply(new JsonObject().put("success", Boolean.TRUE));

			// Se a flag de erro da migração legada estiver marcada, a
			// migração pode ser completada
			vertx.runOnContext((v) -> {
				try {
					InstallationResourceApi infoApi = (InstallationResourceApi) GppClientRegistry.instance()
							.lookup("InstallationResourceApi");
					InstallationInfo info = infoApi.info();
					if (info != null && Boolean.TRUE.equals(info.getLegacyMigrationFailed())) {
						// zerar o flag, para completar a migração.
						info.setLegacyMigrationFailed(null);
						infoApi.save(info);
					}
				} catch (Exception e) {
					logger.error("Erro ao tentar atualizar InstallationInfo par resetar a flag legacyMigrationFailed. Origem: savePrinterDetail", e);
				}
			});

		} catch (RemoteException e) {
			throw new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e);
		}
	}

	private void getPrinterDetail(Message<?> m) {
		String userid = System.getProperty("user.name");
		logger.debug("GetPrinterDetail para user {}", userid);
		try {
			PrinterResourceApi api = (PrinterResourceApi) GppClientRegistry.instance().lookup("PrinterResourceApi");
			PrinterDetail pd = api.get(userid); // Recupera configuração guardada para este user
			if (pd == null) {
				// An empty PrinterDetail keeps "content" an object even when the user has never
				// selected a printer.
				pd = new PrinterDetail();
			}
			m.reply(new JsonObject().put("success", Boolean.TRUE).put("content", JsonObject.mapFrom(pd)));
		} catch (RemoteException e) {
			throw new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e);
		}
	}

	private void printers(Message<?> m) {
		try {
			List<PrinterInfo> printers = PrinterProxyService.printers(true);

			JsonObject json = new JsonObject();
			json.put("success", true);
			json.put("printers", new JsonArray(printers));
			// Replies with an encoded JSON string, as printersModels does, while the "printer"
			// handlers reply with a JsonObject.
			m.reply(json.encode());
		} catch (Exception e) {
			logger.error("Erro GET printers", e);
			m.fail(-1, VertxExceptions.instance().handle(e));
		}
	}

	private void printersModels(Message<?> m) {
		try {

			// A fixed list of six models with ids "1" to "6"; it consults no API and not the
			// installed printers.
			List<PrinterModel> models = new ArrayList<>();

			PrinterModel model = new PrinterModel();
			model.setId("1");
			model.setMake("Zebra");
			model.setModel("TLP-2844");
			models.add(model);

			model = new PrinterModel();
			model.setId("2");
			model.setMake("Zebra");
			model.setModel("GC-420T");
			models.add(model);

			model = new PrinterModel();
			model.setId("3");
			model.setMake("Zebra");
			model.setModel("ZD-220");
			models.add(model);

			model = new PrinterModel();
			model.setId("4");
			model.setMake("Zebra");
			model.setModel("ZT-230");
			models.add(model);

			model = new PrinterModel();
			model.setId("5");
			model.setMake("Zebra");
			model.setModel("S4M");
			models.add(model);

			model = new PrinterModel();
			model.setId("6");
			model.setMake("Zebra");
			model.setModel("ZT410");
			models.add(model);


			JsonObject json = new JsonObject();
			json.put("success", true);
			json.put("content", new JsonArray(models));
			m.reply(json.encode());
		} catch (Exception e) {
			logger.error("Erro GET printersModels", e);
			m.fail(-1, VertxExceptions.instance().handle(e));
		}
	}

}
