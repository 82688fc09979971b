/*
 * Answers diagnostics requests arriving on the 'agent-facade' event bus address. consume reads the
 * 'cmd' field, which defaults to "?", and for "?" executar builds a fixed list of four test
 * results (network, license, printer, time). It sends them as encoded JSON text to the address
 * named by 'handlerID', not as a reply to the incoming message.
 */
package br.com.ixvarix.printerproxy.user.backend;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GppAgentFacadeVert extends AbstractVerticle {

	private static final Logger logger = LoggerFactory.getLogger(GppAgentFacadeVert.class);
	
	@Override
	public void start(Future<Void> startFuture) throws Exception {
		// The consumer is registered before startFuture completes, so the verticle counts as
		// deployed only once it can receive commands.
		vertx.eventBus().consumer("agent-facade", message -> consume(message));
		startFuture.complete();
	}

	/**
	 * Trata os comandos recebidos em 'agent-facade': "?" envia o diagnóstico, "-" é ignorado.
	 */
	private void consume(Message<?> m) {
		// The cast requires senders to put a JsonObject body; any other body type throws
		// ClassCastException here.
		JsonObject entity = (JsonObject) m.body();
		String cmd = entity.getString("cmd", "?");
		switch (cmd) {
		case "?":
			executar(entity.getString("handlerID"));
			break;
			
		case "-":
			break;
			
		default:
			logger.warn("Mensagem com cmd não conhecido: {}", cmd);
			break;
		}
	}

	/**
	 * Executar testes para mostrar na janela de diagnóstico.
	 */
	private void executar(String handlerID) {
		List<JsonObject> tests = new ArrayList<>();
		
		JsonObject network = new JsonObject().put("test", "network").put("success", false).put("reason", "proxy error");
		tests.add(network);
		JsonObject license = new JsonObject().put("test", "license").put("success", true);
		tests.add(license);
		JsonObject printer = new JsonObject().put("test", "printer").put("success", false).put("name", "").put("status", "-");
		tests.add(printer);
		// One Instant feeds both the time string and the daylight-saving lookup, so both describe
		// the same moment; getDaylightSavings(now).toHours() is 0 outside daylight saving and 1 in
		// a zone shifted by one hour.
		Instant now = Instant.now();
		JsonObject time = new JsonObject()
				.put("test", "time")
				.put("success", true)
				.put("zone", ZoneOffset.systemDefault().getId())
				.put("time", now.toString())
				.put("dayLightSaving", ZoneOffset.systemDefault().getRules().getDaylightSavings(now).toHours());
		tests.add(time);
		
		JsonObject json = new JsonObject().put("topic", "diagnostics");
		json.put("body", tests);
		
		// handlerID is used as the event bus target, such as the websocket text handler IDs that
		// UIServerBoostrapVertx publishes.
		vertx.eventBus().send(handlerID, json.encode());
	}
}
