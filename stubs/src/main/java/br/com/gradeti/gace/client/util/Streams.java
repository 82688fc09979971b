package br.com.gradeti.gace.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the GACE stream helper the project calls.
 */
public final class Streams {

	private Streams() {
	}

	public static String asString(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}
}
