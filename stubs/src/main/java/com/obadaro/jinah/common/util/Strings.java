package com.obadaro.jinah.common.util;

/**
 * Stand-in for the jinah string helpers the project calls.
 */
public final class Strings {

	private Strings() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	/**
	 * s itself, or other when s is blank.
	 */
	public static String ifBlank(String s, String other) {
		return isBlank(s) ? other : s;
	}
}
