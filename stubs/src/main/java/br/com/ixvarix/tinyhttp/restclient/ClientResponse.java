package br.com.ixvarix.tinyhttp.restclient;

/**
 * Stand-in for the tinyhttp response: status, status message and body text.
 */
public class ClientResponse {

	private final int statusCode;
	private final String message;
	private final String entity;
	private final JsonHelper jsonHelper;

	public ClientResponse(int statusCode, String message, String entity, JsonHelper jsonHelper) {
		this.statusCode = statusCode;
		this.message = message;
		this.entity = entity;
		this.jsonHelper = jsonHelper;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getMessage() {
		return message;
	}

	public String getEntity() {
		return entity;
	}

	public <T> T getEntity(Class<T> type) {
		return jsonHelper.fromJson(entity, type);
	}
}
