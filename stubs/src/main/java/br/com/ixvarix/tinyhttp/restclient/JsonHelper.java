package br.com.ixvarix.tinyhttp.restclient;

import com.google.gson.Gson;

/**
 * Stand-in for the tinyhttp JSON conversion, done by the Gson it is given.
 */
public class JsonHelper {

	private final Gson gson;

	public JsonHelper(Gson gson) {
		this.gson = gson;
	}

	public String toJson(Object entity) {
		return gson.toJson(entity);
	}

	public <T> T fromJson(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}
}
