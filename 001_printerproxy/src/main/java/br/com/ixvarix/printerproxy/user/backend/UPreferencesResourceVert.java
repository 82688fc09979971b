/*
 * Serves the "preferences" event-bus address by reading or updating one port number held by the
 * remote PreferencesResourceApi, which is looked up in GppClientRegistry. consume picks a branch
 * from the "method" header. getPreferences returns the stored port. savePreferences validates the
 * new value, probes it locally when it differs from the stored one, saves it and then signals the
 * printing service.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.VertxExceptions;
import br.com.ixvarix.printerproxy.agent.api.PreferencesResourceApi;
import br.com.ixvarix.printerproxy.user.GppUserException;
import br.com.ixvarix.printerproxy.user.UserError;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.RemoteException;

import javax.net.ServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UPreferencesResourceVert extends AbstractVerticle {

	private static final Logger	logger	= LoggerFactory.getLogger(UPreferencesResourceVert.class);

	@Override
	public void start(Future<Void> startFuture) throws Exception {
		vertx.eventBus().consumer("preferences", event -> consume(event));

		startFuture.complete();

	}

	private void consume(Message<?> m) {
		String method = null;
		try {
			method = m.headers().get("method");
			// Only an exact "GET" header reads; any other value, including a missing header, is
			// treated as a save.
			if (HttpMethod.GET.name().equals(method)) {
				getPreferences(m);
			} else {
				savePreferences(m);
			}
		} catch (Exception e) {
			logger.error("Erro {} preferences", method, e);
			// Exceptions from either branch end here, and the sender gets failure code -1. These
			// include a GppUserException wrapping a RemoteException and a ClassCastException when
			// the body is not a JsonObject.
			m.fail(-1, VertxExceptions.instance().handle(e));
		}
	}

	private void savePreferences(Message<?> m) {
		try {
			final JsonObject entity = (JsonObject) m.body();
			Integer porta = entity.getInteger("port");

			// The range is inclusive, so 80 and 65535 pass while 79 and 65536 are rejected. A
			// missing "port" key gives null, which is answered with a normal success=false reply
			// rather than a failure.
			if (porta == null || 80 > porta || 65535 < porta) {
				m.reply(new JsonObject().put("success", false)
						.put("reason", "The port number must be a value between 80 and 65535."));
			} else {

				PreferencesResourceApi api = (PreferencesResourceApi) GppClientRegistry.instance()
						.lookup("PreferencesResourceApi");

				// porta is unboxed here, and the bind probe runs only when the new port differs
				// from the stored one, so re-saving the current port skips it.
				if (porta != api.get()) {
					// Se ele alterou a porta, checar para ver se pode ser
					// usada
					try (ServerSocket sc = ServerSocketFactory.getDefault().createServerSocket(porta)) {
						logger.info("Porta {} livre para uso.", porta);
					} catch (IOException e) {
						logger.error("Erro ao verificar porta {}: {}", porta, e.getMessage());
						m.reply(new JsonObject()
								.put("success", Boolean.FALSE)
								.put("reason", "I cannot change the port.").put(
										"moreInfo",
										new JsonObject()
												.put("portaEmUso", Boolean.TRUE)));
						return;
					}
				}

				api.save(porta);

				// Sent only after save returns, with no body and no reply awaited.
				vertx.eventBus().send("printing-service:reconfig", null);
				m.reply(new JsonObject().put("success", Boolean.TRUE));

			}
		} catch (RemoteException e) {
			throw new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e);
		}

	}


	private void getPreferences(Message<?> m) {
		try {
			PreferencesResourceApi api = (PreferencesResourceApi) GppClientRegistry.instance()
					.lookup("PreferencesResourceApi");
			int porta = api.get();
			m.reply(new JsonObject().put("success", Boolean.TRUE)
					.put("content", new JsonObject().put("port", porta)));
		} catch (RemoteException e) {
			throw new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e);
		}

	}

}
