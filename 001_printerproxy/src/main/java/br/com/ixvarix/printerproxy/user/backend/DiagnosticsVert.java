/*
 * Runs self-diagnostics and test prints for the local print proxy, answering requests that arrive
 * on the Vert.x event bus. start registers four consumers: "diagnostics", "test-print", "ping" and
 * "turnServiceOnOff". A "diagnostics" request runs the network and print-service checks on the
 * worker pool and the license, printer, service and check-service tests on the calling thread.
 * Each of these groups is sent as its own message to the requester's handlerID address. Remote
 * APIs are obtained by name from GppClientRegistry. The static dataToPrint label is built once and
 * shared by both test-print endpoints.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.GppException;
import br.com.ixvarix.printerproxy.agent.api.ClientResourceApi;
import br.com.ixvarix.printerproxy.agent.api.InstallationResourceApi;
import br.com.ixvarix.printerproxy.agent.api.PingResourceApi;
import br.com.ixvarix.printerproxy.agent.api.PingResult;
import br.com.ixvarix.printerproxy.agent.api.PreferencesResourceApi;
import br.com.ixvarix.printerproxy.agent.api.PrinterResourceApi;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.config.PrinterDetail;
import br.com.ixvarix.printerproxy.config.PrinterInfo;
import br.com.ixvarix.printerproxy.user.UserError;
import br.com.ixvarix.printerproxy.user.printing.PrinterProxyService;
import br.com.ixvarix.printerproxy.util.GppUtils;
import br.com.ixvarix.tinyhttp.restclient.ClientResponse;
import br.com.ixvarix.tinyhttp.restclient.ClientRuntimeException;
import br.com.ixvarix.tinyhttp.restclient.Resource;
import br.com.ixvarix.tinyhttp.restclient.ResourceImpl;

import com.obadaro.jinah.common.util.Strings;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.net.HttpURLConnection;
import java.net.URI;
import java.rmi.RemoteException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagnosticsVert extends AbstractVerticle {

	private static final Logger logger = LoggerFactory.getLogger(DiagnosticsVert.class);

	/**
	 * The ping timeout (MAX_TIMEOUT) is passed to the agent ping, and MAX_TIMEOUT_WARN is compared
	 * with the ping's request time to set the network "warn" flag.
	 */
	private static final int MAX_TIMEOUT = 30000;
	private static final int MAX_TIMEOUT_WARN = 15000;
	private static final String NOT_POSSIBLE_TO_PROCESS = "Was not possible to process your request. If the problem persists, contact support team.";
	/**
	 * Printer command text built once when the class loads and sent unchanged by both
	 * printTestPageLegado and printTestPageApiAtual; its last text field carries the product name
	 * and the major.minor version.
	 */
	private static final String dataToPrint;
	static {
		// A version such as "3.3.0" splits into three parts and yields "3.3" in the label; a
		// string without a dot yields "dev".
		String[] version = GppConstants.APP_VERSION.split("\\.");
		StringBuilder toPrint = new StringBuilder(
				"I8,A,001\n" + "Q240,024\n" + "q831\n" + "rN\n" + "S4\n" + "D7\n" + "ZT\n" + "JF\n" + "OD\n" + "R215,0\n" + "f100\n" + "N\n" + "A375,199,2,4,1,1,N,\"GTI Printer Proxy ");
		if (version.length > 1)
			toPrint.append(version[0]).append(".").append(version[1]);
		else
			toPrint.append("dev");

		// The closing quote ends the text field opened at the end of the fixed prefix above, so
		// the version (or "dev") always falls inside it.
		toPrint.append("\"\n");
		toPrint.append("P1\n");
		dataToPrint = toPrint.toString();
	}

	/**
	 * All consumers are registered before startFuture completes, so they are in place by the time
	 * deployment is reported as finished.
	 */
	@Override
	public void start(Future<Void> startFuture) throws Exception {
		vertx.eventBus().consumer("diagnostics", event -> consume(event));
		vertx.eventBus().consumer("test-print", event -> printTestPage(event));
		vertx.eventBus().consumer("ping", event -> ping(event));
		vertx.eventBus().consumer("turnServiceOnOff", event -> turnServiceOnOff(event));
		startFuture.complete();
	}

	/**
	 * The body must be a JsonObject, or the cast throws. A missing "cmd" defaults to "?", so an
	 * empty request still starts the diagnostics. "-" is accepted and ignored, and anything else
	 * is only logged, with no reply.
	 */
	private void consume(Message<?> m) {
		JsonObject entity = (JsonObject) m.body();
		String cmd = entity.getString("cmd", "?");
		switch (cmd) {
		case "?":
			executar(entity.getString("handlerID"));
			break;
		case "-":// do nothing
			break;
		default:
			logger.warn("Mensagem com cmd não conhecido: {}", cmd);
		}
	}

	private void ping(Message<?> m) {
		JsonObject json = new JsonObject();
		json.put("response", "pong");
		m.reply(json);
	}

	/**
	 * Replies once with a summary. Top-level "success" only shows that the printer and port
	 * lookups worked; the outcome of each print path is in "oldApi" and "newApi". Both paths run
	 * even when the legacy one fails, so the caller can compare them.
	 */
	private void printTestPage(Message<?> m) {
		JsonObject json = new JsonObject();

		try {
			PrinterResourceApi api = (PrinterResourceApi) GppClientRegistry.instance().lookup("PrinterResourceApi");
			String user = System.getProperty("user.name");
			PrinterDetail pd = api.get(user);
			if (pd == null) {
				json.put("success", false).put("reason", new JsonObject().put("userMessage", "There is no printer selected.").put("developerMessage", "Não há impressora selecionada. Verifique a configuração."));
				// The early return stops the reply at the end of the method from being sent a
				// second time.
				m.reply(json);
				return;
			} else {
				json.put("printer", pd.getName());
			}

			// forma antiga (API legada)
			PreferencesResourceApi apiPorta = (PreferencesResourceApi) GppClientRegistry.instance().lookup("PreferencesResourceApi");
			int porta = apiPorta.get();
			JsonObject oldApi = printTestPageLegado(porta);
			JsonObject newApi = printTestPageApiAtual(porta);

			json.put("success", true).put("oldApi", oldApi).put("newApi", newApi);
		} catch (GppException e) {
			json.put("success", false).put("reason", new JsonObject().put("userMessage", e.getMessage()).put("developerMessage", e.getMessage()));
			logger.error("Erro ao realizar teste de impressão", e);
		} catch (RemoteException e) {
			json.put("success", false).put("reason", new JsonObject().put("userMessage", NOT_POSSIBLE_TO_PROCESS).put("developerMessage", "RemoteException: " + e.getMessage()));
			logger.error("Erro ao realizar teste de impressão", e);
		}
		m.reply(json);
	}

	/**
	 * Posts the label to the legacy print endpoint on the configured local port. Success needs
	 * HTTP 200 with a blank body; any non-blank body is taken as error text and returned as a
	 * plain string "reason". Transport errors give a reason object with code -1, and GppException
	 * fills "status" instead of "reason".
	 */
	private JsonObject printTestPageLegado(int porta) {
		JsonObject json = new JsonObject();
		try {
			String reqUrl = "http://localhost:" + porta + "/gti-printer-proxy/api/printer/print";
			JsonObject postData = new JsonObject();
			postData.put("documentData", dataToPrint);
			Resource rs = new ResourceImpl(URI.create(reqUrl));
			rs.contentType("application/json");
			rs.accept(new String[] { "text/plain" });
			ClientResponse resp = rs.post(postData.encode());
			if (HttpURLConnection.HTTP_OK == resp.getStatusCode()) {
				String data = resp.getEntity();
				if (Strings.isBlank(data)) {
					json.put("success", true).put("status", "Page sent with success (legacy).");
				} else {
					logger.error("Erro ao enviar impressao (legacy): {}", data);
					json.put("success", false).put("reason", data);
				}
			} else {
				JsonObject reason = new JsonObject();
				reason.put("code", -1).put("userMessage", "Erro de comunicação com GPP. Verifique o status na aplicacao de configuracao.").put("developerMessage", "Erro de comunicação com GPP: " + resp.getMessage());
				json.put("success", false).put("reason", reason);
				logger.error("Erro ao enviar impressao (legacy): {} - {}", resp.getStatusCode(), resp.getMessage());
			}

		} catch (ClientRuntimeException e) {
			json.put("success", false).put("reason", new JsonObject().put("code", -1).put("userMessage", "Erro de comunicação com GPP. Verifique o status na aplicacao de configuracao.").put("developerMessage", "Erro de comunicação com GPP: " + e.getMessage()));
			logger.error("Erro ao enviar impressao (legacy)", e);
		} catch (GppException e) {
			json.put("success", false).put("status", e.getMessage());
			logger.error("Erro ao enviar impressao (legacy)", e);
		}
		return json;
	}

	/**
	 * Posts the label to the v2 endpoint and expects a JSON body with "success". A blank body, or
	 * a failure body with no "reason", is reported as a port conflict, since another service may
	 * be answering on that port.
	 */
	private JsonObject printTestPageApiAtual(int porta) {
		JsonObject json = new JsonObject();
		try {
			String reqUrl = "http://localhost:" + porta + "/api/v2/printer";
			JsonObject postData = new JsonObject().put("app", "GPP").put("document", new JsonObject().put("title", "GTI Printer Proxy Test Page").put("content", dataToPrint));
			Resource rs = new ResourceImpl(URI.create(reqUrl));
			rs.contentType("application/json");
			rs.accept(new String[] { "application/json" });
			ClientResponse resp = rs.post(postData.encode());
			if (HttpURLConnection.HTTP_OK == resp.getStatusCode()) {
				String data = resp.getEntity();
				JsonObject content = null;
				if (Strings.isNotBlank(data)) {
					content = new JsonObject(data);
				}
				if (content != null) {
					if (content.getBoolean("success", false)) {
						json.put("success", true).put("status", "Page sent with success.");
					} else {
						json.put("success", false);
						JsonObject reason = content.getJsonObject("reason");
						// qualquer resposta inválida significa que a porta em uso não é do GPP
						// (outro sistema)
						if (reason == null) {
							reason = buildReasonPortConflict(porta);
						}
						json.put("reason", reason);
						logger.error("Erro ao enviar impressao: {}", json.encode());
					}
				} else {
					json.put("success", false).put("reason", buildReasonPortConflict(porta));
				}
				// Every branch above sets "success", so unboxing here cannot hit null; this also
				// logs the blank-body conflict case.
				if (!json.getBoolean("success")) {
					logger.error("Erro ao enviar impressao: {}", json.encode());
				}
			} else {
				JsonObject reason = new JsonObject();
				reason.put("code", -1).put("userMessage", "Erro de comunicação com GPP. Verifique o status na aplicacao de configuracao.").put("developerMessage", "Erro de comunicação com GPP: " + resp.getMessage());
				json.put("success", false).put("reason", reason);
				logger.error("Erro ao enviar impressao: {} - {}", resp.getStatusCode(), resp.getMessage());
			}

		} catch (ClientRuntimeException e) {
			json.put("success", false).put("reason", new JsonObject().put("code", -1).put("userMessage", "Erro de comunicação com GPP. Verifique o status na aplicacao de configuracao.").put("developerMessage", "Erro de comunicação com GPP: " + e.getMessage()));
			logger.error("Erro ao enviar impressao", e);
		} catch (GppException e) {
			json.put("success", false).put("status", e.getMessage());
			logger.error("Erro ao enviar impressao", e);
		}
		return json;
	}

	/**
	 * Uses code -1 like the other communication errors, and puts the port in the developer
	 * message, e.g. "...na porta 9100 em vez do GPP" for port 9100.
	 */
	private JsonObject buildReasonPortConflict(int porta) {
		return new JsonObject().put("code", -1).put("userMessage", "Can't send command. Maybe a service port conflict.")
				.put("developerMessage", "Retorno invalido sugere que exista outro serviço respondendo na porta " + porta + " em vez do GPP");
	}

	/**
	 * The two blocking tasks are queued first so that the slow network and HTTP probes do not hold
	 * up the four quick tests. As a result the requester may get up to three separate messages in
	 * any order: two entries from the network task, one from the print-service task and four from
	 * the synchronous batch, seven in total. A blocking task that fails sends nothing.
	 */
	private void executar(String handlerID) {

		List<JsonObject> tests = new ArrayList<>();

		vertx.<List<JsonObject>>executeBlocking(promise -> runTestNetwork(promise), handler -> {
			if (handler.succeeded()) {
				sendTest(handlerID, handler.result());
			}
		});

		vertx.<JsonObject>executeBlocking(promise -> runTestPrintService(promise), handler -> {
			if (handler.succeeded()) {
				List<JsonObject> tmp = new ArrayList<>();
				tmp.add(handler.result());
				sendTest(handlerID, tmp);
			}
		});

		tests.add(runTestLicense());
		tests.add(runTestPrinter());
		tests.add(runTestService());
		tests.add(runTestCheckService());
		sendTest(handlerID, tests);
	}

	/**
	 * Sends an encoded string rather than a JsonObject, tagged with topic "diagnostics" so the
	 * receiver can tell these batches apart.
	 */
	private void sendTest(String handlerID, List<JsonObject> tests) {
		vertx.eventBus().send(handlerID, new JsonObject().put("topic", "diagnostics").put("body", tests).encode());
	}

	private JsonObject createReason(String userMessage, String developerMessage) {
		return new JsonObject().put("userMessage", userMessage).put("developerMessage", developerMessage);
	}

	/**
	 * Teste de licença; sempre indica sucesso.
	 *
	 * @return resultado do teste.
	 */
	private JsonObject runTestLicense() {
		JsonObject lic = new JsonObject().put("test", "license");
		lic.put("success", true);
		return lic;
	}

	/**
	 * "success" is always true here; the registry and DLL checks are reported as separate boolean
	 * flags, so a false flag does not fail the test.
	 */
	private JsonObject runTestCheckService() {
		JsonObject check = new JsonObject().put("test", "check-service");
		check.put("success", true);
		check.put("windowsRegistry", GppUtils.isGppUserBootstrapRunCommandAtWinRegistry());
		check.put("zebraDLL", GppUtils.isZebraDLLCorrectedLoaded());
		return check;
	}

	/**
	 * Reports "enabled" false when there is no installation info, no tenant, or no service status
	 * for the tenant. When enabled, the remote status JSON is merged in and can overwrite keys
	 * already set. A RemoteException is reported as "needsInstall". info.getUnit() must be
	 * non-null on the enabled path.
	 */
	private JsonObject runTestService() {
		JsonObject serv = new JsonObject().put("test", "service");
		try {
			InstallationResourceApi api = (InstallationResourceApi) GppClientRegistry.instance().lookup("InstallationResourceApi");
			InstallationInfo info = api.info();
			if (info != null && info.getTenantId() != null) {
				ClientResourceApi clientApi = (ClientResourceApi) GppClientRegistry.instance().lookup("ClientResourceApi");
				if (clientApi.containsServiceStatus(info.getTenantId())) {
					serv.put("enabled", true);
					JsonObject result = new JsonObject(clientApi.checkServiceStatus(info.getTenantId(), info.getUnit().getExternalId()));
					if (result != null) {
						serv.mergeIn(result);
					}
					return serv;
				}
			}
			return serv.put("enabled", false);
		} catch (RemoteException e) {
			return serv.put("success", false).put("needsInstall", true);
		}
	}

	/**
	 * "isActive" must be present, because unboxing a missing Boolean throws. A reply is sent only
	 * when the tenant has a service status, or when a RemoteException occurs.
	 */
	private void turnServiceOnOff(Message<?> m) {

		JsonObject jo = (JsonObject) m.body();
		boolean isCurrentActive = jo.getBoolean("isActive");
		String codigo = jo.getString("externalId");

		try {
			InstallationResourceApi installApi = (InstallationResourceApi) GppClientRegistry.instance().lookup("InstallationResourceApi");
			PreferencesResourceApi preferencesApi = (PreferencesResourceApi) GppClientRegistry.instance().lookup("PreferencesResourceApi");
			InstallationInfo info = installApi.info();
			if (info != null && info.getTenantId() != null) {
				ClientResourceApi clientApi = (ClientResourceApi) GppClientRegistry.instance().lookup("ClientResourceApi");
				if (clientApi.containsServiceStatus(info.getTenantId())) {
					// The flag describes the current state, so true calls turnServiceOff and false
					// calls turnServiceOn, both using the configured port from preferences.
					final JsonObject result = isCurrentActive ? new JsonObject(clientApi.turnServiceOff(info.getTenantId(), codigo, preferencesApi.get()))
							: new JsonObject(clientApi.turnServiceOn(info.getTenantId(), codigo, preferencesApi.get()));
					if (result != null) {
						m.reply(result);
					}
				}
			}
		} catch (RemoteException e) {
			m.reply(new JsonObject().put("success", false).put("needsInstall", true));
		}
	}

	/**
	 * Reconciles the saved printer for the OS user with the current OS printer list. A printer
	 * that has disappeared is cleared by saving null. A changed serial number is saved and then
	 * shown with a note. A missing selection or a lookup error gives success false with a
	 * user-facing "name".
	 */
	private JsonObject runTestPrinter() {
		JsonObject jsonPrinter = new JsonObject().put("test", "printer");
		try {
			PrinterResourceApi api = (PrinterResourceApi) GppClientRegistry.instance().lookup("PrinterResourceApi");
			String user = System.getProperty("user.name");
			PrinterDetail pd = api.get(user);
			if (pd != null) {
				PrinterInfo osPrinter = getOsUpToDateInfo(pd.getName());

				if (osPrinter == null) {
					logger.info("A impressora com nome '{}' não mais existe como impressora do Windows, portanto foi removida.", pd.getName());
					api.save(null, user);
					return jsonPrinter.put("success", false).put("name", "The saved printer no long exists.").put("status", "");
				}

				// A null or empty OS serial leaves the saved serial alone; only a non-empty,
				// different value replaces it.
				if (osPrinter.getSerialNumber() != null && !"".equals(osPrinter.getSerialNumber()) && !osPrinter.getSerialNumber().equals(pd.getSerial())) {
					logger.info("A impressora com nome '{}' tinha serial '{}' agora possui serial '{}'. Ajuste feito automaticamente", pd.getName(), pd.getSerial(), osPrinter.getSerialNumber());
					String serialAnterior = pd.getSerial();
					pd.setSerial(osPrinter.getSerialNumber());
					api.save(pd, user);
					// The note is added only after save, so the stored serial stays clean. For
					// example, saved "A1" and OS "B2" store "B2" and display "B2 (atualizado
					// automaticamente de 'A1')".
					pd.setSerial(pd.getSerial() + " (atualizado automaticamente de '" + serialAnterior + "')");
				}

				// pd.getModel() must be non-null, or toString throws here.
				jsonPrinter.put("success", true).put("fullSuccess", true).put("name", pd.getName()).put("model", pd.getModel().toString()).put("serial", pd.getSerial());

			} else {
				jsonPrinter.put("success", false).put("name", "There is no printer selected.").put("status", "");
			}
		} catch (GppException e) {
			jsonPrinter.put("success", false).put("name", "Could not retrieve printer.").put("status", e.getMessage());

		} catch (RemoteException e) {
			jsonPrinter.put("success", false).put("name", "Internal error. Please contact support.").put("status", UserError.RMI_REMOTE_EXCEPTION.code());
		}
		return jsonPrinter;
	}

	/**
	 * Linear search with exact, case-sensitive name matching. A null list or no match returns
	 * null, which runTestPrinter treats as a removed printer.
	 */
	private PrinterInfo getOsUpToDateInfo(String name) {
		List<PrinterInfo> printers = PrinterProxyService.printers(false);

		if (printers != null) {
			for (PrinterInfo p : printers) {
				if (p.getName().equals(name))
					return p;
			}
		}
		return null;
	}

	/**
	 * Always records local time, zone id and daylight-saving offset in whole hours. With a null or
	 * failed result, no "success" key is set, and the callers' catch blocks add it themselves. On
	 * success, "localTime" is replaced by the value from the ping result.
	 */
	private JsonObject runTestTime(PingResult result) {
		Instant now = Instant.now();
		JsonObject jsonTime = new JsonObject().put("test", "time").put("localTime", now.toString()).put("zone", ZoneOffset.systemDefault().getId()).put("dayLightSaving",
				ZoneOffset.systemDefault().getRules().getDaylightSavings(now).toHours());

		boolean success = true;
		if (result == null || !result.isSuccess()) {
			success = false;
		} else {
			// diferença máxima tolerada: cinco minutos
			if (Math.abs(result.getDifference()) > 300000L) {
				success = false;
				jsonTime.put("reason", "Local time differs more than five minutes from server.");
			}
			jsonTime.put("success", success).put("serverTime", result.getServerTime()).put("localTime", result.getLocalTime());
		}
		return jsonTime;
	}

	/**
	 * Runs two pings: the first, with a timeout, supplies host name, request time and ping status;
	 * the second supplies connect status and the server time for runTestTime. If no exception is
	 * thrown, the network test succeeds even when a ping reports failure, and the problem shows
	 * through "warn" instead. The finally block adds the network and time entries in both the
	 * normal and the caught-exception paths.
	 */
	private void runTestNetwork(Promise<List<JsonObject>> promise) {
		List<JsonObject> tests = new ArrayList<>();
		JsonObject jsonNetwork = new JsonObject().put("test", "network");
		JsonObject jsonTime = null;
		PingResult pSResult = null;
		Exception exception = null;
		try {
			PingResourceApi apiPing = (PingResourceApi) GppClientRegistry.instance().lookup("PingResourceApi");
			PingResult pResult = apiPing.ping(MAX_TIMEOUT);
			// A random UUID makes each request distinct.
			pSResult = apiPing.ping(UUID.randomUUID().toString(), "L");
			JsonObject host = new JsonObject().put("name", pResult.getHost()).put("elapsedTime", pResult.getRequestTime()).put("ping", pResult.isSuccess()).put("connect",
					pSResult.isSuccess());
			jsonNetwork.put("host", host);
			jsonNetwork.put("success", true);
			// For example, a request time of 16000 exceeds 15000 and sets "warn" to true, as does
			// a failed first ping.
			jsonNetwork.put("warn", (!pResult.isSuccess() || pResult.getRequestTime().longValue() > MAX_TIMEOUT_WARN));
			jsonTime = runTestTime(pSResult);
		} catch (GppException e) {
			exception = e;
			boolean gppAgentUnreachable = false;
			// Only codes GPP-U0001 to GPP-U0006 mark the agent as unreachable; a null or other
			// code leaves it false.
			if (e.getGppErrorCode() != null) {
				switch (e.getGppErrorCode().code()) {
				case "GPP-U0001":
				case "GPP-U0002":
				case "GPP-U0003":
				case "GPP-U0004":
				case "GPP-U0005":
				case "GPP-U0006":
					gppAgentUnreachable = true;
				}
			}
			jsonNetwork.put("success", false).put("status", e.getMessage()).put("reason", "Could not reach the server.").put("gppAgentUnreachable", gppAgentUnreachable);
			// pSResult is still null if the first ping threw, so runTestTime returns only the
			// local fields, which the next line marks as failed.
			jsonTime = runTestTime(pSResult);
			jsonTime.put("success", false).put("status", e.getMessage()).put("reason", "Could not retrieve time from server.").put("gppAgentUnreachable", false);
		} catch (RemoteException e) {
			exception = e;
			// A RemoteException marks both entries as agent-unreachable, unlike the GppException
			// path, which leaves the time entry false.
			jsonNetwork.put("success", false).put("status", UserError.RMI_REMOTE_EXCEPTION.code()).put("reason", "Internal error. Please contact support").put("gppAgentUnreachable", true);
			jsonTime = runTestTime(pSResult);
			jsonTime.put("success", false).put("status", UserError.RMI_REMOTE_EXCEPTION.code()).put("reason", "Internal error. Please contact support").put("gppAgentUnreachable", true);
		} finally {
			tests.add(jsonNetwork);
			tests.add(jsonTime);
			if (exception != null) {
				logger.error("Erro ao executar runTestNetwork", exception);
			}
		}
		promise.complete(tests);
	}

	/**
	 * The Throwable catch means the promise completes in every case, so the result is always sent
	 * back. A failed probe is described as a port taken by another application, with the probe's
	 * "msg" as the developer message. That message is null when the status returned HTTP 200 but
	 * was not GPP.
	 */
	private void runTestPrintService(Promise<JsonObject> promise) {
		JsonObject json = new JsonObject().put("test", "print-service");
		try {
			PreferencesResourceApi apiPorta = (PreferencesResourceApi) GppClientRegistry.instance().lookup("PreferencesResourceApi");
			int porta = apiPorta.get();
			JsonObject result = testPrintService(porta);
			// qualquer resposta inválida significa que a porta em uso não é do GPP (outro sistema)
			if (result.getBoolean("success", false)) {
				json.put("success", true).put("message", "Responsive and online");
				// A port other than 8080 still counts as success but adds a warning.
				if (porta != 8080) {
					json.put("warning", "The print service is not running on the default port.");
				}
			} else {
				String userMessage = "Could not reach the print service. There is another application running on the selected port.";
				json.put("success", false).put("reason", createReason(userMessage, result.getString("msg")));
				logger.error("Erro ao recuperar status do servico de impressao.");
			}
		} catch (GppException e) {
			json.put("success", false).put("reason", createReason(e.getMessage(), e.getMessage()));
			logger.error("Erro ao recuperar status do servico de impressao", e);
		} catch (RemoteException e) {
			json.put("success", false).put("status", UserError.RMI_REMOTE_EXCEPTION.code()).put("reason", "Internal error. Please contact support");
			logger.error("Erro ao recuperar status do servico de impressao", e);
		} catch (Throwable e) {
			json.put("success", false).put("reason", createReason("Internal error. Please contact support", "Erro de comunicação com GPP: " + e.getMessage()));
			logger.error("Erro ao recuperar status do servico de impressao.");
		}
		promise.complete(json);
	}

	/**
	 * Success needs HTTP 200 with a JSON body whose "content" equals "GPP", e.g.
	 * {"content":"GPP"}. A blank body or any other content gives false with a null msg. A non-200
	 * status or a client error sets msg.
	 */
	private JsonObject testPrintService(final int porta) {
		boolean success = false;
		String msg = null;

		try {
			String url = "http://localhost:" + porta + "/api/v2/status";
			Resource rs = new ResourceImpl(URI.create(url));
			rs.contentType("application/json");
			rs.accept(new String[] { "application/json" });
			ClientResponse resp = rs.get();
			if (HttpURLConnection.HTTP_OK == resp.getStatusCode()) {
				String data = resp.getEntity();
				JsonObject content = null;
				if (Strings.isNotBlank(data)) {
					content = new JsonObject(data);
				}
				if (content != null) {
					success = content.getString("content", "").equals("GPP");
				}
			} else {
				msg = String.format("Erro de comunicação com GPP: %s - %s", resp.getStatusCode(), resp.getMessage());
			}
		} catch (ClientRuntimeException e) {
			// A client error is reported as the port being in use, e.g. "Porta em uso (8080)."
			msg = String.format("Erro de comunicação com GPP. Porta em uso (%s).", porta);
		}
		return new JsonObject().put("success", success).put("msg", msg);
	}
}
