package br.com.ixvarix.printerproxy.util;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.user.UserBootstrap;
import br.com.ixvarix.printerproxy.user.gui.Cmd;

import com.zebra.sdk.printer.discovery.UsbDiscoverer;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GppUtils {

	private static final Logger logger = LoggerFactory.getLogger(GppUtils.class);

	/**
	 * Pasta de trabalho do usuário: a propriedade gpp.work.
	 */
	public static final String APP_WORK_DIR = System.getProperty("gpp.work");

	private static final String WIN_RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";
	private static final String WIN_RUN_VALUE = "GPPUserBootstrap";

	/**
	 * O UserBootstrap com o mesmo java, class path e gpp.work deste processo.
	 */
	private static List<String> userBootstrapCommand() {
		return Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dgpp.work=" + APP_WORK_DIR, "-cp", System.getProperty("java.class.path"), UserBootstrap.class.getName());
	}

	/**
	 * Inicia o UserBootstrap em processo próprio, sem aguardar.
	 */
	public static void runGppUserBootstrap() {
		Cmd.exec("GppUserBootstrap", false, userBootstrapCommand());
	}

	public static boolean isGppUserBootstrapRunCommandAtWinRegistry() {
		return GppConstants.IS_WINDOWS && Cmd.exec("REG QUERY", "REG", "QUERY", WIN_RUN_KEY, "/v", WIN_RUN_VALUE);
	}

	/**
	 * No Windows, registra o UserBootstrap na chave Run do usuário quando a entrada falta.
	 */
	public static void correctAutomaticInitializationGppUserBootstrapJustInCase() {
		if (GppConstants.IS_WINDOWS && !isGppUserBootstrapRunCommandAtWinRegistry()) {
			StringBuilder cmd = new StringBuilder();
			for (String s : userBootstrapCommand()) {
				cmd.append(cmd.length() > 0 ? " " : "").append(Cmd.quote(s));
			}
			Cmd.exec("REG ADD", "REG", "ADD", WIN_RUN_KEY, "/v", WIN_RUN_VALUE, "/t", "REG_SZ", "/d", Cmd.quote(cmd.toString()), "/f");
		}
	}

	/**
	 * true quando a descoberta de drivers do SDK Zebra executa sem erro de link (DLL).
	 */
	public static boolean isZebraDLLCorrectedLoaded() {
		try {
			UsbDiscoverer.getZebraDriverPrinters();
			return true;
		} catch (LinkageError e) {
			logger.error("SDK Zebra não carregado: {}", e.getMessage());
			return false;
		}
	}
}
