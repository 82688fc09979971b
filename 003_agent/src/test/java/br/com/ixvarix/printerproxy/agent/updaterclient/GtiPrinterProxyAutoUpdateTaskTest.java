/*
 * Runs GtiPrinterProxyAutoUpdateTask against the stub update check. A whoami.dat is written both
 * in a temporary folder under /home and at INFO_PATH, and update-3.4.0.zip is placed in a
 * temporary update folder. The test expects onVersaoBaixada exactly once, with version 3.4.0, and
 * expects the package to be expanded beside the downloaded file, including a nested entry that has
 * no folder entry. InfoDir saves and restores the real INFO_PATH folder around the run.
 */
package br.com.ixvarix.printerproxy.agent.updaterclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ixvarix.printerproxy.FileRepository;
import br.com.ixvarix.printerproxy.agent.InfoDir;
import br.com.ixvarix.printerproxy.agent.api.InstallationResourceService;
import br.com.ixvarix.printerproxy.agent.jobs.JobUtils;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.update.GtiUpdateVersaoInfo;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GtiPrinterProxyAutoUpdateTaskTest {

	@Test
	void findsTheInstallationAndUnzipsTheDownloadedPackageOnce(@TempDir Path updates) throws Exception {
		// Uma segunda instalação com tenant, na pasta de um usuário, vem antes da de INFO_PATH.
		Path home = Files.createTempDirectory(Paths.get("/home"), "gpp-teste");
		FileRepository.write(Files.createDirectories(home.resolve("vb360-gpp")).resolve("whoami.dat"), installation("inst-home"));
		// Both the temporary home folder and the parent of the INFO_PATH folder must be listed, so
		// the task can see both installations.
		assertTrue(JobUtils.listUsersDirs().containsAll(Arrays.asList(home, InfoDir.DIR.getParent())));
		// Sem updater-3.4.0.jar no pacote o UpdateExecutor expande e para antes de executar (e de System.exit).
		try (OutputStream out = Files.newOutputStream(updates.resolve("update-3.4.0.zip"));
				ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("LEIAME.txt"));
			zip.write("3.4.0".getBytes());
			// No "docs/" entry is written, so the expander has to create parent folders by itself.
			zip.putNextEntry(new ZipEntry("docs/LEIAME.txt"));
			zip.write("sem entrada para a pasta".getBytes());
		}
		// A one-element array and an AtomicInteger let the anonymous subclass record what the test
		// checks after run returns.
		File[] baixado = new File[1];
		AtomicInteger baixados = new AtomicInteger();
		InfoDir.backup();
		try {
			FileRepository.write(InstallationResourceService.INFO_PATH, installation("inst-1"));
			// This property points the stub update check at the folder that holds the zip.
			System.setProperty("GTI_UPDATE_DIR", updates.toString());

			new GtiPrinterProxyAutoUpdateTask() {
				@Override
				protected boolean onVersaoBaixada(GtiUpdateVersaoInfo versao, File file) {
					assertEquals("3.4.0", versao.getVer());
					baixado[0] = file;
					baixados.incrementAndGet();
					// Calling super keeps the task's own handling, which includes the expansion.
					return super.onVersaoBaixada(versao, file);
				}
			}.run();

			assertEquals(1, baixados.get());
			// The package is expanded into the downloaded file's path plus "-expanded".
			Path leiame = Paths.get(baixado[0] + "-expanded", "docs", "LEIAME.txt");
			// Polls up to 100 times at 100 ms, about 10 s, in case expansion finishes after run
			// returns.
			for (int i = 0; i < 100 && !Files.exists(leiame); i++) {
				Thread.sleep(100);
			}
			assertTrue(Files.exists(leiame));
			assertTrue(Files.exists(leiame.getParent().resolveSibling("LEIAME.txt")));
		} finally {
			System.clearProperty("GTI_UPDATE_DIR");
			// The null check on the downloaded file covers a run in which onVersaoBaixada was
			// never called.
			InfoDir.restore();
			InfoDir.delete(home);
			if (baixado[0] != null) {
				InfoDir.delete(Paths.get(baixado[0] + "-expanded"));
				baixado[0].delete();
			}
		}
	}

	/**
	 * Builds an installation with the given id and the fixed tenant "tenant-demo".
	 */
	static InstallationInfo installation(String installId) {
		InstallationInfo info = new InstallationInfo();
		info.setInstallId(installId);
		info.setTenantId("tenant-demo");
		return info;
	}
}
