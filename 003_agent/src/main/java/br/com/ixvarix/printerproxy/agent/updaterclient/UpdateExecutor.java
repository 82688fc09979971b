/*
 * Applies a downloaded update zip. update expands it into a sibling folder named after the zip
 * with "-expanded" appended, checks that updater-<version>.jar is there, and starts that jar with
 * the running JVM's java, passing the working directory as its only argument. Outside Windows this
 * process exits right after the launch; on Windows it waits for the updater and logs its output if
 * the exit code is not 0. Every zip entry is resolved against the target folder, and one that
 * points outside it stops the extraction.
 */
package br.com.ixvarix.printerproxy.agent.updaterclient;

import br.com.ixvarix.update.GtiUpdateVersaoInfo;
import br.com.gradeti.gace.client.util.Streams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateExecutor {

	private static final Logger log = LoggerFactory.getLogger(UpdateExecutor.class);
	/**
	 * Chooses quoting, whether to wait for the updater, and whether to exit right after launching
	 * it.
	 */
	private static final boolean IS_WINDOWS = (System.getProperty("os.name").indexOf("Windows") != -1);

	private GtiUpdateVersaoInfo info;
	private File fupdate;

	public UpdateExecutor(GtiUpdateVersaoInfo info, File fupdate) {
		this.info = info;
		this.fupdate = fupdate;
	}

	public void update() {
		log.info("Iniciando processo de atualização para versão {}.", info.getVer());

		log.info("Expandindo zip {}", fupdate);
		// For example, /tmp/gpp.zip expands into /tmp/gpp.zip-expanded.
		Path root = Paths.get(fupdate.toString() + "-expanded");
		// A failed extraction throws a RuntimeException here, so the jar check below is never
		// reached.
		unzip(root);

		// For version 1.2 this is updater-1.2.jar at the top of the expanded folder.
		Path updater = root.resolve("updater-" + info.getVer() + ".jar");
		if (!updater.toFile().exists()) {
			log.error("Algo deu errado! Não encontrei o arquivo {}", updater);
			log.error("Processo de atualização abortado.");
			return;
		}

		executarUpdate(root, updater); // Finalizar execução do programa atual
	}

	private void executarUpdate(Path root, Path updater) {
		String javaHome = System.getProperty("java.home");
		char barra = File.separatorChar;

		// Quotes are added only on Windows, where the new process gets the whole command line and
		// parses the quotes itself, keeping paths with spaces whole.
		String aspas = (IS_WINDOWS ? "\"" : "");
		// The JVM working directory is passed to the updater as its only argument.
		String APP_HOME = System.getProperty("user.dir");
		StringBuilder cmd = new StringBuilder(aspas).append(javaHome).append(barra).append("bin").append(barra).append("java").append(aspas) //
				.append(" -jar ").append(updater) //
				.append(" ").append(aspas).append(APP_HOME).append(aspas);
		if (!IS_WINDOWS) {
			// Se não for Windows, permitir execução paralela no Linux invocando o comando com &
			cmd.append(" &");
		}

		Process proc = null;
		try {
			log.info("** Executando update:\r\n\t{}", cmd);
			proc = Runtime.getRuntime().exec(cmd.toString());

			// Fora do Windows, não aguarda o término do updater: encerra este processo.
			if (!IS_WINDOWS) {
				log.info("Executando em processo paralelo. Verifique o log do updater.");
				// Ends this JVM right after starting the updater, so the return below is never
				// reached.
				System.exit(0);
				return;
			}

			// As saídas são lidas enquanto o updater executa, para que ele não pare com o pipe cheio.
			InputStream erro = proc.getErrorStream();
			CompletableFuture<String> saidaErro = CompletableFuture.supplyAsync(() -> {
				try {
					return Streams.asString(erro);
				} catch (IOException e) {
					// A read error becomes the message text, so the failure log still gets
					// something.
					return e.getMessage();
				}
			});
			String saida = Streams.asString(proc.getInputStream());
			int resultadoExecucao = proc.waitFor();
			// On success the method simply returns and this process keeps running.
			if (resultadoExecucao == 0) {
				return;
			}

			log.error("Execução do update falhou!\r\n ==== CONSOLE ====\r\n{}\r\n\r\n=== ERROR ===\r\n{}",
					saida, saidaErro.join());
		} catch (InterruptedException e) {
			log.warn("InterruptedException. Saindo.");
		} catch (IOException e) {
			log.error("Erro ao executar update", e);
		}
	}

	private void unzip(Path root) {
		root.toFile().mkdirs();

		try (ZipFile zf = new ZipFile(fupdate, ZipFile.OPEN_READ)) {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				extrair(root, zf, entries.nextElement());
			}
			log.info("Update pronto para execução.");
		} catch (IOException e) {
			log.error("Erro expandindo arquivo de update.", e);
			// The cause is only logged; the unchecked exception aborts update().
			throw new RuntimeException("Erro expandindo arquivo de update");
		}
	}

	private void extrair(Path root, ZipFile zip, ZipEntry entry) throws IOException {
		log.info("zip-entry [{}]: {}", entry.isDirectory() ? "D" : "A", entry.getName());
		if (entry.isDirectory()) {
			Path dir = resolverEntrada(root, entry);
			dir.toFile().mkdirs();
		} else {
			Path alvo = resolverEntrada(root, entry);
			// o zip pode não trazer entradas para as pastas dos arquivos
			Files.createDirectories(alvo.getParent());

			try (InputStream in = zip.getInputStream(entry)) {
				// TRUNCATE_EXISTING overwrites files left by an earlier expansion of the same zip.
				try (OutputStream out = Files.newOutputStream(alvo, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
					byte[] buff = new byte[4096];
					int len = 0;
					// read returns -1 only at the end of the stream, so a 0-byte read just loops.
					while ((len = in.read(buff)) > -1) {
						out.write(buff, 0, len);
					}
				}
			}
		}
	}

	/**
	 * Normalizing both paths removes "..": with root /u/a-expanded, the entry "../../etc/x"
	 * resolves to /etc/x, fails startsWith and throws, and unzip turns that into a
	 * RuntimeException.
	 */
	private Path resolverEntrada(Path root, ZipEntry entry) throws IOException {
		Path base = root.toAbsolutePath().normalize();
		Path destino = base.resolve(entry.getName()).normalize();
		if (!destino.startsWith(base)) {
			throw new IOException("Entrada do zip fora do diretório de destino: " + entry.getName());
		}
		return destino;
	}

}
