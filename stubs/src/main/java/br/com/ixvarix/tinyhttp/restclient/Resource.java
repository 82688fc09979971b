package br.com.ixvarix.tinyhttp.restclient;

/**
 * Stand-in for the tinyhttp REST resource: one URL, its headers, and the calls made on it.
 */
public interface Resource {

	Resource contentType(String contentType);

	Resource accept(String[] mediaTypes);

	Resource header(String name, String value);

	ClientResponse get();

	/**
	 * A String entity is sent as it is; any other entity is sent as JSON.
	 */
	ClientResponse post(Object entity);
}
