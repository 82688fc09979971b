/*
 * Runs the printing side of the backend: event bus consumers accept print, test-page, printer-list
 * and printer-model requests, and an HTTP server exposes a legacy and a v2 print endpoint plus a
 * status probe. The selected printer is kept in printOn, read from the agent's PrinterResourceApi
 * at start and replaced whenever a 'printer-changed' message arrives; every print path prints on
 * that value. The port comes from PreferencesResourceApi, falling back to 8080. A
 * 'printing-service:reconfig' message closes the server and listens again on the port read at that
 * moment.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.GppException;
import br.com.ixvarix.printerproxy.agent.api.PreferencesResourceApi;
import br.com.ixvarix.printerproxy.agent.api.PrinterResourceApi;
import br.com.ixvarix.printerproxy.config.PrinterDetail;
import br.com.ixvarix.printerproxy.config.PrinterInfo;
import br.com.ixvarix.printerproxy.config.PrinterModel;
import br.com.ixvarix.printerproxy.user.GppUserException;
import br.com.ixvarix.printerproxy.user.UserError;
import br.com.ixvarix.printerproxy.user.printing.PrinterProxyService;

import com.obadaro.jinah.common.util.Strings;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintingServiceVert extends AbstractVerticle {

	private static final Logger logger = LoggerFactory.getLogger(PrintingServiceVert.class);

	/**
	 * Used whenever the port lookup in port() throws.
	 */
	private static final int DEFAULT_PORT = 8080;

	/**
	 * A impressora selecionada pelo usuário; null enquanto não há.
	 */
	private volatile String printOn;

	private Router router;

	private HttpServer server;

	/**
	 * Maps the event type to its constant name, e.g. JOB_COMPLETE on printer P gives
	 * {"topic":"printer:status","printer":"P","status":"JOB_COMPLETE"}; any type outside the six
	 * cases gives UNKNOWN.
	 */
	static String status(PrintJobEvent pje, String source, String printOn) {
		JsonObject json = new JsonObject();
		json.put("topic", "printer:status");
		json.put("printer", printOn);
		switch(pje.getPrintEventType()) {
		case PrintJobEvent.DATA_TRANSFER_COMPLETE:
			json.put("status", "DATA_TRANSFER_COMPLETE");
			break;
		case PrintJobEvent.JOB_CANCELED:
			json.put("status", "JOB_CANCELED");
			break;
		case PrintJobEvent.JOB_COMPLETE:
			json.put("status", "JOB_COMPLETE");
			break;
		case PrintJobEvent.JOB_FAILED:
			json.put("status", "JOB_FAILED");
			break;
		case PrintJobEvent.NO_MORE_EVENTS:
			json.put("status", "NO_MORE_EVENTS");
			break;
		case PrintJobEvent.REQUIRES_ATTENTION:
			json.put("status", "REQUIRES_ATTENTION");
			break;
		default:
			json.put("status", "UNKNOWN");
			break;
		}
		return json.encode();
	}

	@Override
	public void start(Future<Void> startFuture) throws Exception {
		// Mensagens de status de impressão são recebidas e ignoradas
		vertx.eventBus().consumer("printer:status", message -> {/*do nothing*/});
		
		vertx.eventBus().consumer("printer:print", message -> print(message));
		// The test page reuses print by writing a fixed title and data into the received body, so
		// the caller's handlerID and sourceType still apply.
		vertx.eventBus().consumer("printer:print-test-page", message -> {
			JsonObject msgBody = (JsonObject) message.body();
			msgBody.put("title", "A test page");
			msgBody.put("data", "TEST PAGE\nGTI Printer Proxy - VB30\nCabtec GTI");
			
			print(message);
		});

		vertx.eventBus().consumer("printer:printers?", message -> printers(message));
		vertx.eventBus().consumer("printer:printers-models?", message -> printersModels(message));

		// Keeps printOn in step with selection changes; the body must be a String or null because
		// of the cast.
		vertx.eventBus().consumer("printer-changed", message -> printOn = (String) message.body());
		// If the agent lookup fails, printOn stays null until a printer-changed message arrives.
		printOn = selectedPrinter();

		// API de impressão, na porta das preferências
		router = Router.router(vertx);
		// Must come before the print routes so getBodyAsJson sees the buffered body; false turns
		// off file upload handling.
		router.route().handler(BodyHandler.create(false));
		// blockingHandler keeps the print call and the agent lookups off the event loop.
		router.post("/gti-printer-proxy/api/printer/print").blockingHandler(rc -> printLegacy(rc));
		router.post("/api/v2/printer").blockingHandler(rc -> printV2(rc));
		router.get("/api/v2/status").handler(rc -> rc.response().putHeader("Content-Type", "application/json")
				.end(new JsonObject().put("content", "GPP").encode()));

		// Closes the current server and, once closed, listens on the port read now, so a changed
		// preference takes effect; the result is ignored because listen already logs failures.
		vertx.eventBus().consumer("printing-service:reconfig", message -> server.close(v -> listen(port(), ar -> {})));
		// Uma porta ocupada não derruba o backend: o diagnóstico aponta o conflito e uma nova porta
		// nas preferências volta a escutar.
		listen(port(), ar -> startFuture.complete());
	}

	/**
	 * server is replaced as soon as listen is called, so a later reconfig closes the instance
	 * created last; the handler runs after logging, with success or the bind failure.
	 */
	private void listen(int port, Handler<AsyncResult<HttpServer>> handler) {
		server = vertx.createHttpServer().requestHandler(request -> router.accept(request)).listen(port, ar -> {
			if (ar.succeeded()) {
				logger.info("Serviço de impressão na porta {}", port);
			} else {
				logger.error("Não consegui iniciar o serviço de impressão na porta {}", port, ar.cause());
			}
			handler.handle(ar);
		});
	}

	/**
	 * A porta salva nas preferências; a default quando o gpp-agent não responde.
	 */
	private int port() {
		try {
			// Any exception, including a failed registry lookup, yields DEFAULT_PORT instead of
			// stopping the start.
			return ((PreferencesResourceApi) GppClientRegistry.instance().lookup("PreferencesResourceApi")).get();
		} catch (Exception e) {
			logger.warn("Porta do serviço de impressão indisponível, usando {}: {}", DEFAULT_PORT, e.getMessage());
			return DEFAULT_PORT;
		}
	}

	private String selectedPrinter() {
		try {
			// The selection is looked up by the OS user name; a null PrinterDetail or any
			// exception gives null.
			PrinterDetail pd = ((PrinterResourceApi) GppClientRegistry.instance().lookup("PrinterResourceApi"))
					.get(System.getProperty("user.name"));
			return pd != null ? pd.getName() : null;
		} catch (Exception e) {
			logger.warn("Impressora selecionada indisponível: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * The millisecond prefix keeps job names distinct, e.g. title "Label" at time 123 gives
	 * "[GPP:123] Label"; a blank title uses GppConstants.APP_NAME.
	 */
	private static String jobName(String title) {
		return "[GPP:" + System.currentTimeMillis() + "] " + Strings.ifBlank(title, GppConstants.APP_NAME);
	}

	/**
	 * Imprime o título e os dados que read tira do corpo JSON; retorna a falha, ou null quando
	 * a impressão foi enviada.
	 */
	private GppException printRequest(RoutingContext rc, Function<JsonObject, String[]> read) {
		try {
			// doc[0] is the title and doc[1] the data; a body that is not JSON, or lacks the
			// 'document' object in v2, throws a RuntimeException handled below.
			String[] doc = read.apply(rc.getBodyAsJson());
			// No listener is passed, so HTTP callers learn only whether the job was handed over,
			// not its later status.
			new PrinterProxyService().print(printOn, jobName(doc[0]), doc[1], null);
			return null;
		} catch (GppException e) {
			logger.error("Erro ao enviar impressão", e);
			return e;
		} catch (RuntimeException e) {
			// Any other runtime failure becomes PRN_BAD_REQUEST carrying the exception message.
			return new GppUserException(UserError.PRN_BAD_REQUEST, e.getMessage());
		}
	}

	/**
	 * API legada: 200 com corpo vazio quando enviada; o motivo, em texto, caso contrário.
	 */
	private void printLegacy(RoutingContext rc) {
		// The legacy body carries no title, so jobName falls back to the application name.
		GppException e = printRequest(rc, body -> new String[] { null, body.getString("documentData") });
		// Failures also answer with status 200; callers tell success from the empty body.
		rc.response().putHeader("Content-Type", "text/plain;charset=utf-8").end(e == null ? "" : e.getMessage());
	}

	private void printV2(RoutingContext rc) {
		GppException e = printRequest(rc, body -> new String[] { body.getJsonObject("document").getString("title"),
				body.getJsonObject("document").getString("content") });
		JsonObject json = new JsonObject().put("success", e == null);
		if (e != null) {
			// userMessage and developerMessage both carry the exception message.
			json.put("reason", new JsonObject().put("code", e.getGppErrorCode().code()).put("userMessage", e.getMessage())
					.put("developerMessage", e.getMessage()));
		}
		rc.response().putHeader("Content-Type", "application/json").end(json.encode());
	}

	private void print(Message<?> m) {
		JsonObject msgBody = (JsonObject) m.body();
		
		String handlerID = msgBody.getString("handlerID");
		// sourceType chooses the reply shape for empty data: "ws" gets a printer:status message,
		// any other value a success/reason object.
		String source = msgBody.getString("sourceType", "api");
		
		String data = msgBody.getString("data");		
		String title = msgBody.getString("title");
		
		// Captured once, so the job and every status message for it name the same printer even if
		// printer-changed fires meanwhile.
		String printOn = this.printOn;
		String jobName = jobName(title);
		if(Strings.isBlank(data)) {
			JsonObject json = new JsonObject();
			if("ws".equals(source)) {
				json.put("topic", "printer:status");
				json.put("printer", printOn);
				json.put("status", "NO_DATA");
			}
			else {
				json.put("success", false);
				json.put("reason", "NO_DATA");
			}
			// The empty-data answer goes to handlerID rather than as a reply to m, and no job is
			// started.
			vertx.eventBus().send(handlerID, json.encode());
			return;
		}

		try {
			// All six PrintJobListener callbacks send the same status JSON to handlerID, differing
			// only by the event type inside it.
			new PrinterProxyService().print(printOn, jobName, data, new PrintJobListener() {
				public void printJobCompleted(PrintJobEvent pje) {
					vertx.eventBus().send(handlerID, status(pje, source, printOn));
				}
				
				public void printDataTransferCompleted(PrintJobEvent pje) {
					vertx.eventBus().send(handlerID, status(pje, source, printOn));
				}
				
				public void printJobNoMoreEvents(PrintJobEvent pje) {
					vertx.eventBus().send(handlerID, status(pje, source, printOn));
				}
				
				public void printJobFailed(PrintJobEvent pje) {
					vertx.eventBus().send(handlerID, status(pje, source, printOn));
				}
				
				public void printJobCanceled(PrintJobEvent pje) {
					vertx.eventBus().send(handlerID, status(pje, source, printOn));
				}
				
				public void printJobRequiresAttention(PrintJobEvent pje) {
					vertx.eventBus().send(handlerID, status(pje, source, printOn));
				}
			});
		}
		catch(GppException e) {
			// A failure is reported twice: a plain text line to handlerID, and a failure of m with
			// code -1 and the error code as message.
			vertx.eventBus().send(handlerID, ":printer:status;;FAIL: "+e.getGppErrorCode().code());
			m.fail(-1, e.getGppErrorCode().code());
		}
		catch(Exception e) {
			logger.error("Erro ao enviar impressão", e);
			vertx.eventBus().send(handlerID, ":printer:status;;FAIL: "+e.getMessage());
			m.fail(-1,  e.getMessage());
		}
	}

	@SuppressWarnings("unused")
	private void ping(Message<?> m) {
		JsonObject json = new JsonObject();
		json.put("success", true);
		m.reply(json.encode());
	}

	/**
	 * The reply wraps the list from PrinterProxyService.printers(true) in a JsonArray under
	 * 'printers'.
	 */
	private void printers(Message<?> m) {
		List<PrinterInfo> printers = PrinterProxyService.printers(true);
		JsonObject json = new JsonObject();
		json.put("success", true);
		json.put("printers", new JsonArray(printers));
		m.reply(json.encode());
		
	}
	
	/**
	 * Replies with a fixed list of six models, ids "1" to "6", under 'content'.
	 */
	private void printersModels(Message<?> m) {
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
	}
	
}
