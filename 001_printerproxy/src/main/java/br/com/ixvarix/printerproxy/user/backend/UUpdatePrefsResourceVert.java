/*
 * Serves the "update" event-bus address by reading or replacing UpdatePrefs through the remote
 * UpdatePrefsResourceApi found in GppClientRegistry. A "GET" method header reads, and any other
 * value saves. RemoteException is wrapped in GppUserException and, like any other exception,
 * becomes a failure reply with code -1 from consume.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.VertxExceptions;
import br.com.ixvarix.printerproxy.agent.api.UpdatePrefsResourceApi;
import br.com.ixvarix.printerproxy.config.UpdatePrefs;
import br.com.ixvarix.printerproxy.user.GppUserException;
import br.com.ixvarix.printerproxy.user.UserError;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UUpdatePrefsResourceVert extends AbstractVerticle {

	private static final Logger	logger	= LoggerFactory.getLogger(UUpdatePrefsResourceVert.class);

	@Override
	public void start(Future<Void> startFuture) throws Exception {
		vertx.eventBus().consumer("update", event -> consume(event));

		startFuture.complete();

	}

	private void consume(Message<?> m) {
		String method = null;
		try {
			// method is declared before the try so its value, null when absent, can be logged with
			// any failure.
			method = m.headers().get("method");
			if (HttpMethod.GET.name().equals(method)) {
				get(m);
			} else {
				save(m);
			}
		} catch (Exception e) {
			logger.error("Erro {} update", method, e);
			m.fail(-1, VertxExceptions.instance().handle(e));
		}
	}

	private void save(Message<?> m) {
		logger.debug("Save");
		try {
			final JsonObject entity = (JsonObject) m.body();
			// The body must be a JsonObject; it is mapped to UpdatePrefs and saved whole, without
			// validation.
			UpdatePrefs prefs = entity.mapTo(UpdatePrefs.class);
			UpdatePrefsResourceApi api = (UpdatePrefsResourceApi) GppClientRegistry.instance()
					.lookup("UpdatePrefsResourceApi");
			api.save(prefs);
			m.reply(new JsonObject().put("success", Boolean.TRUE));
		} catch (RemoteException e) {
			throw new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e);
		}
	}

	private void get(Message<?> m) {
		logger.debug("Get");
		try {
			UpdatePrefsResourceApi api = (UpdatePrefsResourceApi) GppClientRegistry.instance()
					.lookup("UpdatePrefsResourceApi");
			UpdatePrefs prefs = api.get();
			// Unlike get in UProxyOptionsResourceVert, there is no default when api.get() returns
			// null; the value goes straight to mapFrom.
			m.reply(new JsonObject().put("success", Boolean.TRUE).put("content", JsonObject.mapFrom(prefs)));
		} catch (RemoteException e) {
			throw new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e);
		}
	}

}
