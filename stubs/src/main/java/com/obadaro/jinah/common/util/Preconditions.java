package com.obadaro.jinah.common.util;

/**
 * Stand-in for the jinah argument and state checks the project calls.
 */
public final class Preconditions {

	private Preconditions() {
	}

	public static void checkArgumentNotNull(Object arg, String message) {
		if (arg == null) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void checkArgument(boolean expression, String message) {
		if (!expression) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void checkState(boolean expression, String message) {
		if (!expression) {
			throw new IllegalStateException(message);
		}
	}
}
