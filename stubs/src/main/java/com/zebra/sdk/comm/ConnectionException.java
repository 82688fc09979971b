package com.zebra.sdk.comm;

/**
 * Stand-in for the Zebra SDK's connection failure.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}
}
