package com.zebra.sdk.printer.discovery;

/**
 * Stand-in for a Zebra printer found through its driver.
 */
public class DiscoveredPrinterDriver {

	public String printerName;
}
