package com.zebra.sdk.comm;

/**
 * Stand-in for the Zebra SDK's check that a printer's answer is complete.
 */
public interface ResponseValidator {

	boolean isResponseComplete(byte[] response);
}
