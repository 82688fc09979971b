package br.com.ixvarix.smart;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the GTI Smart client. The server is the one the GTI_SMART_URL system property
 * names (GtiSmartServer here).
 */
public class GtiSmartClient {

	public static final String GTI_SMART_URL = "GTI_SMART_URL";

	private static final String PING = "/gti-smart/api/v1/ping";

	public static String host() {
		return System.getProperty(GTI_SMART_URL, "http://localhost:8099");
	}

	/**
	 * The server echoes id and tells its time.
	 */
	public GtiSmartPong ping(String id, String ts) throws GtiSmartException {
		String url = host() + PING + "?id=" + URLEncoder.encode(id, StandardCharsets.UTF_8) + "&ts="
				+ URLEncoder.encode(ts, StandardCharsets.UTF_8);
		try {
			HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
			if (cn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new GtiSmartException("HTTP " + cn.getResponseCode() + " em " + url, null);
			}
			try (Reader in = new InputStreamReader(cn.getInputStream(), StandardCharsets.UTF_8)) {
				return new Gson().fromJson(in, GtiSmartPong.class);
			}
		} catch (IOException e) {
			throw new GtiSmartException("Falha em " + url, e);
		}
	}

	/**
	 * The time a ping request takes, in ms, or -1 when it fails within timeout ms.
	 */
	public long ping(int timeout) throws GtiSmartException {
		long start = System.currentTimeMillis();
		try {
			HttpURLConnection cn = (HttpURLConnection) new URL(host() + PING).openConnection();
			cn.setConnectTimeout(timeout);
			cn.setReadTimeout(timeout);
			if (cn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return -1;
			}
			cn.getInputStream().close();
			return System.currentTimeMillis() - start;
		} catch (IOException e) {
			return -1;
		}
	}
}
