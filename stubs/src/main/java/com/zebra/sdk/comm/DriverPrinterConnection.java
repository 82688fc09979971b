package com.zebra.sdk.comm;

/**
 * Stand-in for the Zebra SDK's connection through a printer driver. There is no Zebra device
 * here: open() always fails.
 */
public class DriverPrinterConnection implements Connection {

	private final String printerName;

	public DriverPrinterConnection(String printerName) {
		this.printerName = printerName;
	}

	@Override
	public void open() throws ConnectionException {
		throw new ConnectionException("Sem impressora Zebra: " + printerName);
	}

	@Override
	public void close() {
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public byte[] sendAndWaitForValidResponse(byte[] data, int initialTimeout, int maxTimeout, ResponseValidator validator)
			throws ConnectionException {
		throw new ConnectionException("Sem impressora Zebra: " + printerName);
	}
}
