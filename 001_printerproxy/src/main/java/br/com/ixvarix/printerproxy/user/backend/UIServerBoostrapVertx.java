/*
 * Starts the user-facing HTTP server: it serves static pages from 'www', relays websocket text and
 * binary frames onto the event bus, and turns REST calls under /api/v2 into event bus requests.
 * delegate uses the last path segment as the address, passes the HTTP method as a 'method' header
 * with the JSON body (none for GET), and writes whatever comes back as a 200 JSON response. The
 * port comes from the verticle config key 'listenerPort', default 7000, and startFuture fails if
 * binding fails.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.VertxExceptions;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.StaticHandler;

import java.net.URISyntaxException;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIServerBoostrapVertx extends AbstractVerticle {
	static {
		// Runs at class load, before the loggers below are created, pointing Log4j 2 at
		// log4j2-user.xml; an invalid URI makes class loading fail with an Error.
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		try {
			context.setConfigLocation(UIServerBoostrapVertx.class.getResource("/log4j2-user.xml").toURI());
		}
		catch(URISyntaxException e) {
			LoggerFactory.getLogger("USER_BOOTSTRAP").error("Erro ao recuperar log4j2-user.xml", e);
			throw new Error("Não foi possível recuperar o arquivo log4j2-user.xml", e);
		}
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(UIServerBoostrapVertx.class);

	private static final int DEFAULT_PORT = 7000;

	public void start(Future<Void> startFuture) throws Exception {
		
		String contextPath = "";
		
		Router router = Router.router(vertx);
		
		// Needs the gpp.work system property; uploads go to its temp folder and are deleted when
		// each request ends.
		final String tmpDir = Paths.get(System.getProperty("gpp.work"), "temp").toString();
		router.route().handler(BodyHandler.create().setUploadsDirectory(tmpDir).setDeleteUploadedFilesOnEnd(true));

		addCrudRoutes(router, "/api/v2/installation-info");
		router.get("/api/v2/printers").handler(rc -> delegate(rc));
		router.get("/api/v2/printers-models").blockingHandler(rc -> delegate(rc));
		router.get("/api/v2/ping").handler(rc -> delegate(rc));
		router.post("/api/v2/turnServiceOnOff").handler(rc -> delegate(rc));
		
		addCrudRoutes(router, "/api/v2/printer");
		addCrudRoutes(router, "/api/v2/preferences");
		addCrudRoutes(router, "/api/v2/update");
		addCrudRoutes(router, "/api/v2/proxy");
		
		router.get("/api/v2/test-print").handler(rc -> delegate(rc));
		
		final StaticHandler staticHandler = StaticHandler.create("www");
		router.get("/favicon.*").handler(staticHandler);
		router.get("/*").handler(staticHandler);
		int port = config().getInteger("listenerPort", DEFAULT_PORT);
		LOGGER.debug("Valor 'listenerPort' = {}", config().getInteger("listenerPort"));
		LOGGER.debug("Valor default caso seja nulo = {}", DEFAULT_PORT);
		LOGGER.info("Iniciando server na porta {}, contextPath: '{}'", port, contextPath);
		vertx.createHttpServer()
			.websocketHandler(ws -> {
				// publish delivers each frame to every consumer of the address; both text and
				// binary messages carry the socket's text handler ID so consumers can answer that
				// socket.
				ws.textMessageHandler(text -> vertx.eventBus().publish("ws:on-text-message",
						new JsonObject().put("handlerID", ws.textHandlerID()).put("text", text)));
				ws.binaryMessageHandler(binary -> vertx.eventBus().publish("ws:on-binary-message",
						new JsonObject().put("handlerID", ws.textHandlerID()).put("binary", binary.getBytes())));
			})
			.requestHandler(request -> router.accept(request))
			.listen(port, ar -> {
				if (ar.succeeded()) {
					startFuture.complete();
				} else {
					LOGGER.error("Server startup falhou");
					startFuture.fail(ar.cause());					
				}
			});
		
	}

	private void addCrudRoutes(Router router, String path) {
		router.get(path).blockingHandler(rc -> delegate(rc));
		router.post(path).blockingHandler(rc -> delegate(rc));
	}

	private void delegate(RoutingContext rc) {
		final HttpMethod method = rc.request().method();
		final String path = rc.request().path();
		
		// The address is the segment after the last '/', e.g. /api/v2/installation-info goes to
		// 'installation-info' and /api/v2/printer to 'printer'.
		final int p = path.lastIndexOf('/');
		final String topic = path.substring(p+1);
		
		// GET sends a null body; for other methods a body that is not JSON throws here before
		// anything is sent.
		JsonObject entity = HttpMethod.GET.equals(method)? null : rc.getBodyAsJson();

		vertx.eventBus().send(topic, entity,	new DeliveryOptions().addHeader("method", method.name()), r -> {
			if (r.succeeded()) {
				respond(rc, r.result().body());
			} else {
				String msg = r.cause().getMessage();
				// Failure texts in the VertxExceptions reason format are unpacked: first key from
				// 'messages', else first key from 'messageKeyList', else 'message'; an empty array
				// keeps the raw failure text.
				if(VertxExceptions.instance().isReasonKey(msg)) {
					JsonObject cause = VertxExceptions.instance().reasonDetail(msg);
					if(cause.containsKey("messages")) {
						JsonArray ja = cause.getJsonArray("messages");
						if(!ja.isEmpty()) {
							msg = ja.getJsonObject(0).getString("key");
						}
					}
					else if(cause.containsKey("messageKeyList")) {
						JsonArray ja = cause.getJsonArray("messageKeyList");
						if(!ja.isEmpty()) {
							msg = ja.getJsonObject(0).getString("key");
						}
					}
					else {
						msg = cause.getString("message");
					}
				}

				// Failures still answer 200, with success false and the chosen reason.
				respond(rc, new JsonObject().put("success", false).put("reason", msg));
			}
		});
	}

	/**
	 * Strings are written as they are, so the consumer must already have encoded JSON; JsonObject
	 * is encoded and anything else goes through Json.encode.
	 */
	private void respond(RoutingContext rc, Object r) {
		String body = null;
		if(r instanceof String) {
			body = (String) r;
		}
		else if(r instanceof JsonObject) {
			body = ((JsonObject) r).encode();
		}
		else {
			body = Json.encode(r);
		}
		rc.response().setStatusCode(HttpResponseStatus.OK.code())
			.putHeader("Content-Type", "application/json;charset=utf-8").end(body);
	}

}
