/*
 * A base class that builds the JSON reply objects its subclasses return from credential checks.
 * Each reply starts from baseMessage, which adds tenantId only when the subclass reports a
 * non-blank one. It then sets success, a reason and a priority number. Priorities differ by case:
 * success and generic error use Integer.MIN_VALUE, invalid credentials 0, server problems 1,
 * unknown problems Integer.MAX_VALUE.
 */
package br.com.ixvarix.printerproxy.custom.clients;

import com.obadaro.jinah.common.util.Strings;

import io.vertx.core.json.JsonObject;

public abstract class Client implements IClient {

    private final JsonObject baseMessage() {
        // A null, empty or whitespace-only tenant id leaves the key out rather than writing it
        // empty.
        if (Strings.isNotBlank(getTenantId())) {
            return new JsonObject().put("tenantId", getTenantId());
        } else {
            return new JsonObject();
        }
    }

    /**
     * The url goes into the reply so the caller can show which server failed.
     */
    protected final JsonObject defaultUnavailableServerMessage(String url) {
        return baseMessage()
                .put("success", false)
                .put("reason", "Unavailable server. It is not possible to log in.")
                .put("priority", 1)
                .put("url", url);
    }

    protected final JsonObject defaultUnexpectedResponseFromServerMessage(String url) {
        return baseMessage()
                .put("success", false)
                .put("reason", "Unexpected result from service.")
                .put("priority", 1)
                .put("url", url);
    }

    protected final JsonObject defaultUnknownErrorMessage() {
        return baseMessage()
                .put("success", false)
                .put("reason", "Unknown problem.")
                .put("priority", Integer.MAX_VALUE);
    }

    protected final JsonObject defaultInvalidUserNameMessage() {
        return baseMessage()
                .put("success", false)
                .put("reason", "Invalid user and/or password.")
                .put("priority", 0);
    }

    protected final JsonObject defaultSuccessMessage() {
        return baseMessage()
                .put("success", true)
                .put("priority", Integer.MIN_VALUE);
    }

    protected final JsonObject defaultErrorMessage() {
        return baseMessage()
                .put("success", false)
                .put("priority", Integer.MIN_VALUE);
    }

    /**
     * mergeIn overwrites matching keys, so values in other replace the defaults; for example,
     * other with priority -1 replaces Integer.MIN_VALUE.
     */
    protected final JsonObject customSuccessMessage(JsonObject other) {
        return defaultSuccessMessage().mergeIn(other);
    }

    protected final JsonObject customErrorMessage(JsonObject other) {
        return defaultErrorMessage().mergeIn(other);
    }

}
