package br.com.ixvarix.printerproxy.user.gui;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ProcessBuilder.Redirect;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs external commands with stdout and stderr merged and drained by a background thread (or
 * discarded, when the command is not waited for); only the exit code reports success.
 */
public class Cmd {
	private static final Logger Log = LoggerFactory.getLogger(Cmd.class);

	private static final int BUFFER_SIZE = 8192;

	public static void main(String[] args) {
		String instalacao = "C:\\Program Files\\Cabtec GTI\\VB360\\gti-printer-proxy";

		String javaPath = instalacao + "\\jre\\i586\\bin\\javaw";
		String jar = "C:\\WINDOWS\\Temp\\gti4253185501132976599-expanded\\updater-2.0.1-SNAPSHOT.jar";

		// quote() turns the inner double quotes of the /d value into \" so REG keeps them and the
		// stored command line quotes paths with spaces.
		exec("Teste " + "REG ADD", "REG", "ADD", quote("HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\RunOnce"),
				"/v", quote("GPPUpdateAlert"), "/t", "REG_SZ", "/d",
				quote(String.format("\"%s\" -cp \"%s\" br.com.ixvarix.printerproxy.updater.ShowUpdateAlert",
						javaPath, jar)),
				"/f");

	}

	public static boolean exec(String label, String... cmd) {
		return exec(label, true, cmd);
	}

	/**
	 * Executa o comando
	 * 
	 * @param cmd {"comando", "argumentos", ...} e, caso necessário, quotes para
	 *            argumentos com espaços
	 * @return true se o comando foi executado com sucesso
	 */
	public static boolean exec(String label, boolean wait, String... cmd) {
		Log.info("** EXEC '{}'\r\n\t{}", label, Arrays.toString(cmd));
		Process proc = null;
		Thread tStd = null;
		AtomicBoolean pararMonitor = new AtomicBoolean(false);
		try {
			String ts = String.valueOf(System.currentTimeMillis());

			// Merging stderr lets one monitor thread drain all output; a child blocked on a full
			// pipe would keep waitFor from returning.
			// Without waiting, nothing drains the output for the whole run, so it is discarded.
			proc = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(wait ? Redirect.PIPE : Redirect.DISCARD).start();
			tStd = monitorarExec(label, ts, proc.getInputStream(), false, pararMonitor);

			if (wait) {
				// Any non-zero exit code counts as failure; the output itself is not inspected.
				if (proc.waitFor() != 0) {
					Log.error("{} - Execução falhou! Detalhes no log.", label);
					return false;
				}

				Log.info("ok.\n");
			} else {
				Log.info("Comando enviado. Não espero conclusão.");
			}

			return true;
		} catch (InterruptedException e) {
			Log.warn("{} - InterruptedException. Saindo.", label);
			return false;
		} catch (IOException e) {
			Log.error("{} - Erro ao executar.", label);
			return false;
		} finally {
			// Runs on every path, including wait=false, so the monitor stops at its next read
			// after this call returns.
			pararMonitor.set(true);

			if (tStd != null) {
				tStd.interrupt();
			}
		}
	}

	public static boolean exec(String label, List<String> cmd) {
		return exec(label, true, cmd);
	}

	public static boolean exec(String label, boolean wait, List<String> cmd) {
		return exec(label, wait, cmd.toArray(new String[cmd.size()]));
	}

	/**
	 * Null or blank gives "" and embedded quotes become \", e.g. a"b gives "a\"b".
	 */
	public static String quote(String s) {
		if (s == null || s.trim().isEmpty()) {
			return "\"\"";
		}

		String tmp = s;
		if (tmp.indexOf('"') > -1) {
			tmp = tmp.replace("\"", "\\\"");
		}

		return "\"" + tmp + "\"";
	}

	private static Thread monitorarExec(String label, String sufixo, final InputStream in, boolean error,
			final AtomicBoolean pararMonitor) {
		// With label X and suffix 123 this gives Exec-X-monitor--123, or Exec-X-monitor--error-123
		// when error is true.
		String tname = "Exec-" + label + "-monitor-" + (error ? "-error" : "") + "-" + sufixo;

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if (pararMonitor.get()) {
					return;
				}

				try (BufferedInputStream bis = new BufferedInputStream(in)) {
					byte[] bytes = new byte[BUFFER_SIZE];
					// Output is read only to empty the pipe; the bytes are discarded.
					while (bis.read(bytes) != -1) {
						if (pararMonitor.get()) {
							return;
						}
					}
				} catch (IOException e) {
					Log.error("{} - Erro monitorando execução. Saída {}. Motivo: {}",
							label, error ? "error" : "standard", e.getMessage());
				}
			}
		}, tname);

		t.start();

		return t;
	}
}
