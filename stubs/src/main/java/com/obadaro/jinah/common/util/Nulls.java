package com.obadaro.jinah.common.util;

/**
 * Stand-in for the jinah null helpers the project calls.
 */
public final class Nulls {

	private Nulls() {
	}

	public static <T> T nvl(T value, T ifNull) {
		return value != null ? value : ifNull;
	}
}
