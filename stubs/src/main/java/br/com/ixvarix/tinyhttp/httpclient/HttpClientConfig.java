package br.com.ixvarix.tinyhttp.httpclient;

/**
 * Stand-in for the tinyhttp client settings: connect and read timeouts in milliseconds.
 */
public class HttpClientConfig {

	private final int connectTimeout;
	private final int readTimeout;

	public HttpClientConfig(int connectTimeout, int readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}
}
