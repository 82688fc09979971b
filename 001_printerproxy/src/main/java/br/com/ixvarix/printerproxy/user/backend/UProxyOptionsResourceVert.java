/*
 * Serves the "proxy" event-bus address by reading or replacing the ProxyOptions held by the remote
 * ProxyOptionsResourceApi, which is found in GppClientRegistry. consume routes a "GET" method
 * header to get and everything else to save. Both wrap RemoteException in GppUserException, which
 * consume logs and turns into a failure reply with code -1.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.VertxExceptions;
import br.com.ixvarix.printerproxy.agent.api.ProxyOptionsResourceApi;
import br.com.ixvarix.printerproxy.config.ProxyOptions;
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

public class UProxyOptionsResourceVert extends AbstractVerticle {

	private static final Logger	logger	= LoggerFactory.getLogger(UProxyOptionsResourceVert.class);

	@Override
	public void start(Future<Void> startFuture) throws Exception {
		vertx.eventBus().consumer("proxy", event -> consume(event));

		startFuture.complete();

	}

	private void consume(Message<?> m) {
		String method = null;
		try {
			// method is declared outside the try so the catch can log which branch failed; it
			// stays null if reading the headers throws.
			method = m.headers().get("method");
			// A missing or non-GET header falls through to save.
			if (HttpMethod.GET.name().equals(method)) {
				get(m);
			} else {
				save(m);
			}
		} catch (Exception e) {
			logger.error("Erro {} proxy", method, e);
			m.fail(-1, VertxExceptions.instance().handle(e));
		}
	}

	private void save(Message<?> m) {
		logger.debug("SaveProxyOptions");
		try {
			final JsonObject entity = (JsonObject) m.body();
			// The whole object is mapped and saved as one, with no field validation before
			// api.save.
			ProxyOptions proxyOpts = entity.mapTo(ProxyOptions.class);
			ProxyOptionsResourceApi api = (ProxyOptionsResourceApi) GppClientRegistry.instance()
					.lookup("ProxyOptionsResourceApi");
			api.save(proxyOpts);
			m.reply(new JsonObject().put("success", Boolean.TRUE));
		} catch (RemoteException e) {
			throw new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e);
		}
	}

	private void get(Message<?> m) {
		logger.debug("GetProxyOptions");
		try {
			ProxyOptionsResourceApi api = (ProxyOptionsResourceApi) GppClientRegistry.instance()
					.lookup("ProxyOptionsResourceApi");
			ProxyOptions proxyOpts = api.get();
			// A null from the API becomes a default ProxyOptions, so "content" is always an
			// object.
			if (proxyOpts == null) {
				proxyOpts = new ProxyOptions();
			}
			m.reply(new JsonObject().put("success", Boolean.TRUE).put("content", JsonObject.mapFrom(proxyOpts)));
		} catch (RemoteException e) {
			throw new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e);
		}
	}

}
