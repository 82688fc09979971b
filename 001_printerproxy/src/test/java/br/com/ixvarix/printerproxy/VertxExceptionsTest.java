/*
 * Checks that VertxExceptions.handle stores a GppUserException under a key whose reasonDetail
 * lists the error code and its arguments.
 */
package br.com.ixvarix.printerproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.ixvarix.printerproxy.user.GppUserException;
import br.com.ixvarix.printerproxy.user.UserError;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class VertxExceptionsTest {

	@Test
	void aKeyArgumentThatIsNoJsonValueGoesAsText() {
		Vertx vertx = Vertx.vertx();
		try {
			VertxExceptions.instance().setVertx(vertx);
			String key = VertxExceptions.instance().handle(new GppUserException(UserError.JUST_FOR_UNIT_TEST, LocalDate.of(2026, 12, 18)));

			JsonObject mk = VertxExceptions.instance().reasonDetail(key).getJsonArray("messageKeyList").getJsonObject(0);
			assertEquals("GPP-TEST", mk.getString("key"));
			// The test expects the LocalDate argument back as its ISO text, not as a JSON value.
			assertEquals("2026-12-18", mk.getJsonArray("args").getString(0));
		} finally {
			// Closed in finally so the Vert.x threads stop even when an assertion fails.
			vertx.close();
		}
	}
}
