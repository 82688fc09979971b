/*
 * Sends raw text to a named print service and lists the installed printers. print checks its
 * inputs, looks up the service through getService, and sends the data as UTF-8 bytes with the
 * AUTOSENSE flavor under a JobName. A PrnJobListener records the last job event, and print uses it
 * to decide whether a PrintException is rethrown. printers builds a PrinterInfo for each service
 * from javax.print attributes, adds spooler details through JNA's WinspoolUtil, and reads a serial
 * number through the Zebra SDK for matching driver names before sorting the list by name.
 */
package br.com.ixvarix.printerproxy.user.printing;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.config.PrinterInfo;
import br.com.ixvarix.printerproxy.user.GppUserException;
import br.com.ixvarix.printerproxy.user.UserError;

import com.obadaro.jinah.common.util.Strings;
import com.sun.jna.platform.win32.Winspool;
import com.sun.jna.platform.win32.WinspoolUtil;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.DriverPrinterConnection;
import com.zebra.sdk.comm.ResponseValidator;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterDriver;
import com.zebra.sdk.printer.discovery.DiscoveredUsbPrinter;
import com.zebra.sdk.printer.discovery.UsbDiscoverer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttribute;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.QueuedJobCount;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrinterProxyService {

	private static final Logger logger = LoggerFactory.getLogger(PrinterProxyService.class);

	/**
	 * Throws GppUserException when printOn or data is blank, when no service has that exact name,
	 * or on an encoding or print error; listener may be null.
	 */
	public void print(String printOn, String title, String data, PrintJobListener listener) {
		if (Strings.isBlank(printOn)) {
			throw new GppUserException(UserError.PRN_NOT_DEFINED);
		}

		if (Strings.isBlank(data)) {
			throw new GppUserException(UserError.PRN_NO_DATA, title);
		}

		PrintService printService = getService(printOn);

		if (printService == null) {
			throw new GppUserException(UserError.PRN_NOT_EXISTS, printOn);
		}

		byte[] bytes = null;

		try {
			bytes = data.getBytes("utf-8");
		} catch (UnsupportedEncodingException ex) {
			throw new GppUserException(UserError.PRN_COMMAND_ERROR, "Encoding utf-8 not supported");
		}

		// AUTOSENSE leaves it to the print service to interpret the bytes, so the data reaches the
		// printer unconverted.
		SimpleDoc sd = new SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
		DocPrintJob job = printService.createPrintJob();

		// Always attached, even when the caller passes no listener, so that the catch block below
		// can read the last event type.
		PrnJobListener jobListener = new PrnJobListener(title);
		job.addPrintJobListener(jobListener);

		if (listener != null) {
			job.addPrintJobListener(listener);
		}

		try {
			logger.debug("job.print! {}", title);

			JobName jn = new JobName(title, Locale.getDefault());

			HashPrintRequestAttributeSet pr = new HashPrintRequestAttributeSet(new PrintRequestAttribute[] { jn });

			job.print(sd, pr);
		} catch (PrintException e) {
			logger.error("ERRO enviando impressão", e);

			// The exception is swallowed only when the caller supplied a listener and the last
			// event was JOB_FAILED. reason stays 0 if no event arrived, so the exception is then
			// rethrown.
			if (listener == null || (jobListener.reason != PrintJobEvent.JOB_FAILED)) {
				throw new GppUserException(UserError.PRN_COMMAND_ERROR, e.getMessage());
			}
		}
	}

	/**
	 * Returns one entry per lookup result, including printers for which the Winspool or serial
	 * steps failed.
	 */
	public static List<PrinterInfo> printers(boolean invalidateServices) {
		if (invalidateServices) {
			invalidateServices();
		}

		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);

		List<PrinterInfo> printers = new ArrayList<>();

		for (PrintService ps : services) {
			// Se nâo declara que esta usando a impressora, considera-se que ela está
			// disponível
			PrinterIsAcceptingJobs accepting = ps.getAttribute(PrinterIsAcceptingJobs.class);
			QueuedJobCount jobs = ps.getAttribute(QueuedJobCount.class);
			PrinterInfo pinfo = new PrinterInfo();

			pinfo.setName(ps.getName());

			try {
				// Any Throwable here, such as JNA being unavailable, is only logged, and model and
				// info are left as they were.
				Winspool.PRINTER_INFO_2 ePS = WinspoolUtil.getPrinterInfo2(ps.getName());
				pinfo.setModel(ePS.pDriverName);
				// Example: location "Sala 1" and a null comment give "Sala 1 - "; info is set only
				// when at least one of the two is non-null.
				if (ePS.pLocation != null || ePS.pComment != null) {
					pinfo.setInfo((ePS.pLocation != null ? ePS.pLocation : "") + " - "
							+ (ePS.pComment != null ? ePS.pComment : ""));
				}

				System.out.println("Modelo:" + pinfo.getModel());

			} catch (Throwable e) {
				logger.info("Não conseguiu obter informações adicionar da impressora {} pelo Winspool", ps.getName());
			}

			try {
				// If the model is still null because the Winspool step failed, the
				// NullPointerException is caught below and no serial is set.
				if (pinfo.getModel().contains("2844") || pinfo.getModel().contains("GC420t")
						|| pinfo.getModel().contains("ZDesigner")) {
					pinfo.setSerialNumber(getSerialNumber(ps));
					System.out.println(getSerialNumber(ps));
				}

			} catch (Throwable e) {
				logger.info("Não conseguiu obter serial da impressora '{}' pela API Zebra", ps.getName());
			}

			// A missing attribute counts as accepting jobs; otherwise the attribute's int value is
			// compared with ACCEPTING_JOBS.
			pinfo.setAcceptingJobs(accepting == null ? true
					: (PrinterIsAcceptingJobs.ACCEPTING_JOBS.getValue() == accepting.getValue()));
			pinfo.setJobsInQueue(jobs == null ? 0 : jobs.getValue());

			printers.add(pinfo);
		}

		// String.compareTo is case-sensitive, so names starting with an uppercase letter sort
		// before names starting with a lowercase one.
		Collections.sort(printers, new Comparator<PrinterInfo>() {
			@Override
			public int compare(PrinterInfo o1, PrinterInfo o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});

		return printers;
	}

	@Deprecated
	private static String getSerialNumberWithoutConnection(PrintService ps) {
		try {
			DiscoveredUsbPrinter[] printers = UsbDiscoverer.getZebraUsbPrinters();
			for (DiscoveredUsbPrinter p : printers) {
				String serial = p.getDiscoveryDataMap().get("SERIAL_NUMBER");
				if (serial != null && !"".equals(serial)) {
					return serial;
				}
			}
		} catch (Throwable e) {
			logger.error("Erro ao recuperar informações de serial da impressora: {}", e.getMessage());
		}

		return null;
	}

	/**
	 * Matches the Zebra driver printer name exactly against ps.getName(); returns null when
	 * nothing matches or when any Throwable occurs.
	 */
	private static String getSerialNumber(PrintService ps) {
		DiscoveredPrinterDriver[] discoPrinters = null;
		Connection printerConnection = null;

		try {
			discoPrinters = UsbDiscoverer.getZebraDriverPrinters();
			for (DiscoveredPrinterDriver printer : discoPrinters) {
				if (printer.printerName.equals(ps.getName())) {
					// Create a connection using the driver to communicate with printer
					printerConnection = new DriverPrinterConnection(printer.printerName);

					printerConnection.open();
					long inicio = System.currentTimeMillis();
					// Sends the ~HQSN query through the printer driver with timeout arguments of
					// 2000 and 0, and accepts the reply once it contains "SERIAL".
					String serial = new String(printerConnection.sendAndWaitForValidResponse("~HQSN".getBytes(), 2000,
							0, new ResponseValidator() {
								public boolean isResponseComplete(byte[] response) {
									return new String(response).contains("SERIAL");
								}
							}));
					logger.debug("demorou {} ms\n", (System.currentTimeMillis() - inicio));
					logger.debug("impressora '{}' possui serial '{}'", printer.printerName, serial);
					// The reply is trimmed, split on CRLF and the second line is returned trimmed;
					// a reply with a single line throws, which is caught and yields null.
					return serial.trim().split("\r\n")[1].trim();
				}
			}
		} catch (Throwable e) {
			logger.error("Erro ao recuperar informações de serial da impressora: {}", e.getMessage());
		} finally {
			// Closes only a connection that is still open; an error on close is ignored, so the
			// serial or null is still returned.
			if (printerConnection != null && printerConnection.isConnected()) {
				try {
					printerConnection.close();
				} catch (ConnectionException e) {

				}
			}
		}

		return null;
	}

	/**
	 * Blank names return null without a lookup; otherwise the name must equal a service name
	 * exactly, case included.
	 */
	public static PrintService getService(String impressora) {
		if (Strings.isBlank(impressora)) {
			return null;
		}

		invalidateServices();

		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);

		for (PrintService ps : services) {
			if (impressora.equals(ps.getName())) {
				return ps;
			}
		}

		return null;
	}

	public static void invalidateServices() {
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);

		// On Windows this returns right after the lookup.
		if (GppConstants.IS_WINDOWS) {
			return;
		}

		for (PrintService service : services) {
		}
	}

	/**
	 * Inner class that keeps only the most recent event; reason stays 0 until the first event
	 * arrives. sucesso is true after NoMoreEvents, Completed or DataTransferCompleted, and false
	 * after the other three events.
	 */
	class PrnJobListener implements PrintJobListener {
		private static final String DEBUG_MSG = "PrnJobListener - Job '{}' - {}";
		private String jobName;

		boolean sucesso = false;

		/**
		 * Package-private so that print can compare it with PrintJobEvent.JOB_FAILED.
		 */
		int reason;

		public PrnJobListener(String jobName) {
			this.jobName = jobName;
		}

		@Override
		public void printJobRequiresAttention(PrintJobEvent pje) {
			sucesso = false;
			reason = pje.getPrintEventType();
			logger.debug(DEBUG_MSG, jobName, "JobRequiresAttention");
		}

		@Override
		public void printJobNoMoreEvents(PrintJobEvent pje) {
			sucesso = true;
			reason = pje.getPrintEventType();
			logger.debug(DEBUG_MSG, jobName, "JobNoMoreEvents");
		}

		@Override
		public void printJobFailed(PrintJobEvent pje) {
			sucesso = false;
			reason = pje.getPrintEventType();
			logger.debug(DEBUG_MSG, jobName, "JobFailed");
		}

		@Override
		public void printJobCompleted(PrintJobEvent pje) {
			sucesso = true;
			reason = pje.getPrintEventType();
			logger.debug(DEBUG_MSG, jobName, "JobCompleted");
		}

		@Override
		public void printJobCanceled(PrintJobEvent pje) {
			sucesso = false;
			reason = pje.getPrintEventType();

			logger.debug(DEBUG_MSG, jobName, "JobCanceled");
		}

		@Override
		public void printDataTransferCompleted(PrintJobEvent pje) {
			sucesso = true;
			reason = pje.getPrintEventType();
			logger.debug(DEBUG_MSG, jobName, "DataTransferCompleted");
		}
	}
}
