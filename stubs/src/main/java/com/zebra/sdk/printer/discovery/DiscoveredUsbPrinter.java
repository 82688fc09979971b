package com.zebra.sdk.printer.discovery;

import java.util.Map;

/**
 * Stand-in for a Zebra printer found on USB.
 */
public class DiscoveredUsbPrinter {

	private Map<String, String> discoveryDataMap;

	public Map<String, String> getDiscoveryDataMap() {
		return discoveryDataMap;
	}
}
