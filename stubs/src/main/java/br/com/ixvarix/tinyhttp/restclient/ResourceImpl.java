package br.com.ixvarix.tinyhttp.restclient;

import br.com.ixvarix.tinyhttp.httpclient.HttpClientConfig;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the tinyhttp REST resource, doing real HTTP through HttpURLConnection.
 */
public class ResourceImpl implements Resource {

	private static final int DEFAULT_TIMEOUT = 30000;

	private final URI uri;
	private final HttpClientConfig config;
	private final JsonHelper jsonHelper;
	private final Map<String, String> headers = new LinkedHashMap<>();

	public ResourceImpl(URI uri) {
		this(uri, new HttpClientConfig(DEFAULT_TIMEOUT, DEFAULT_TIMEOUT), new JsonHelper(new Gson()));
	}

	public ResourceImpl(URI uri, HttpClientConfig config, JsonHelper jsonHelper) {
		this.uri = uri;
		this.config = config;
		this.jsonHelper = jsonHelper;
	}

	@Override
	public Resource contentType(String contentType) {
		return header("Content-Type", contentType);
	}

	@Override
	public Resource accept(String[] mediaTypes) {
		return header("Accept", String.join(", ", mediaTypes));
	}

	@Override
	public Resource header(String name, String value) {
		headers.put(name, value);
		return this;
	}

	@Override
	public ClientResponse get() {
		return execute("GET", null);
	}

	@Override
	public ClientResponse post(Object entity) {
		return execute("POST", entity instanceof String ? (String) entity : jsonHelper.toJson(entity));
	}

	private ClientResponse execute(String method, String body) {
		try {
			HttpURLConnection cn = (HttpURLConnection) uri.toURL().openConnection();
			cn.setConnectTimeout(config.getConnectTimeout());
			cn.setReadTimeout(config.getReadTimeout());
			cn.setRequestMethod(method);
			headers.forEach(cn::setRequestProperty);
			if (body != null) {
				cn.setDoOutput(true);
				try (OutputStream out = cn.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = cn.getResponseCode();
			InputStream in = status >= 400 ? cn.getErrorStream() : cn.getInputStream();
			return new ClientResponse(status, cn.getResponseMessage(), read(in), jsonHelper);
		} catch (IOException e) {
			throw new ClientRuntimeException(method + " " + uri + ": " + e, e);
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			is.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}
}
