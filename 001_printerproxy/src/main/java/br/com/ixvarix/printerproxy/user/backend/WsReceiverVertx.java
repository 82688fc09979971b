package br.com.ixvarix.printerproxy.user.backend;

import com.obadaro.jinah.common.util.Strings;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WsReceiverVertx extends AbstractVerticle {

	private static final Logger	logger	= LoggerFactory.getLogger(WsReceiverVertx.class);

	@Override
	public void start(Future<Void> startFuture) throws Exception {

		vertx.eventBus().consumer("ws:on-text-message", f -> textConsumer(f));

		vertx.eventBus().consumer("ws:on-binary-message", f -> binaryConsumer(f));

		startFuture.complete();
	}

	private void textConsumer(Message<?> m) {
		JsonObject msgBody = (JsonObject) m.body();
		String handlerID = msgBody.getString("handlerID");
		String txt = msgBody.getString("text");

		JsonObject msg = null;
		switch (txt.isEmpty() ? ' ' : txt.charAt(0)) {
		case ':':
			// é uma msg no formato texto
			msg = processarText(txt);
			break;
		case '{':
			// é uma msg no formato json
			msg = processarJson(txt);
			break;
		default:
			// é uma msg invalida.
			logger.warn("Invalid text msg: {}", txt);
			return;
		}
		if (msg != null) {
			String topic = msg.getString("topic");
			if ("ping".equals(topic)) {
				// responde pong ao ping (msg de wakeup)
				vertx.eventBus().send(handlerID, ":pong;@" + msg.getString("msgID") + ";");
			} else {
				// não, encaminha para o tópico da mensagem
				msg.put("handlerID", handlerID);
				msg.put("sourceType", "ws");
				vertx.eventBus().send(topic,
						msg,
						new DeliveryOptions().addHeader("method", "ws"),
						reply -> {
							// a resposta, quando houver, volta para o websocket
							if (reply.succeeded() && reply.result().body() != null) {
								vertx.eventBus().send(handlerID, reply.result().body().toString());
							}
						});
			}
		} else {
			// é uma msg invalida.
			logger.warn("Invalid messasge format: {}", txt);
		}
	}

	private void binaryConsumer(Message<?> m) {
		JsonObject msg = (JsonObject) m.body();
		String handlerID = msg.getString("handlerID");
		byte[] buff = msg.getBinary("binary");
		// TODO tratar mensagem binária
		vertx.eventBus().send(handlerID, "recebi binary");
	}

	private JsonObject processarJson(String txt) {
		JsonObject json;
		try {
			json = new JsonObject(txt);
		} catch (DecodeException e) {
			return null;
		}
		if (!json.containsKey("topic"))
			return null;
		return json;
	}

	private JsonObject processarText(String txt) {
		// txt must be in this format (the second ";" is optional)
		// :TOPIC[,CMD];MSG-ID;BODY

		// localizar os separadores ;
		int p = txt.indexOf(';');
		if (p == -1) {
			return null;
		}
		int p2 = txt.indexOf(';', p + 1);

		String topic = Strings.ifBlank(txt.substring(1, p), null);
		if (topic == null) {
			return null;
		}
		String cmd = null;
		String msgId = null;
		String body = null;

		// ver se tem cmd no topico
		int virgula = topic.indexOf(',');
		if (virgula > -1) {
			cmd = topic.substring(virgula + 1);
			topic = topic.substring(0, virgula);
		}

		// extrair o msg-id e o body (se houver)
		if (p2 > -1) {
			// tem o msg-id e o body
			msgId = Strings.ifBlank(txt.substring(p + 1, p2), null);
			body = Strings.ifBlank(txt.substring(p2 + 1), null);
		} else {
			msgId = Strings.ifBlank(txt.substring(p + 1), null);
		}

		return new JsonObject()
				.put("topic", topic)
				.put("cmd", cmd)
				.put("msgID", msgId)
				.put("body", body)
				;
	}

}
