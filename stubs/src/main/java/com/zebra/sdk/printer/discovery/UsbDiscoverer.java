package com.zebra.sdk.printer.discovery;

/**
 * Stand-in for the Zebra SDK's discovery. There is no Zebra device here: it finds none.
 */
public final class UsbDiscoverer {

	private UsbDiscoverer() {
	}

	public static DiscoveredUsbPrinter[] getZebraUsbPrinters() {
		return new DiscoveredUsbPrinter[0];
	}

	public static DiscoveredPrinterDriver[] getZebraDriverPrinters() {
		return new DiscoveredPrinterDriver[0];
	}
}
