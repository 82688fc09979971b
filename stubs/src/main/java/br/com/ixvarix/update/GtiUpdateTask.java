package br.com.ixvarix.update;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the update service's check. Packages are files named update-VERSION.zip in the
 * folder named by the GTI_UPDATE_DIR system property; the newest one above the version given to
 * GtiUpdate.setup is offered to devoBaixarVersao, copied to a temporary file and handed to
 * onVersaoBaixada.
 */
public abstract class GtiUpdateTask extends TimerTask {

	public static final String GTI_UPDATE_DIR = "GTI_UPDATE_DIR";

	private static final Pattern PACKAGE = Pattern.compile("update-([0-9.]+)\\.zip");

	@Override
	public void run() {
		String dir = System.getProperty(GTI_UPDATE_DIR);
		String current = GtiUpdate.instance().getVersion();
		if (dir == null || current == null || !Files.isDirectory(Paths.get(dir))) {
			return;
		}
		Path newest = null;
		String newestVer = current;
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(dir))) {
			for (Path p : files) {
				Matcher m = PACKAGE.matcher(p.getFileName().toString());
				if (m.matches() && compare(m.group(1), newestVer) > 0) {
					newest = p;
					newestVer = m.group(1);
				}
			}
			if (newest == null) {
				return;
			}
			GtiUpdateVersaoInfo info = new GtiUpdateVersaoInfo(newestVer);
			if (devoBaixarVersao(info)) {
				File tmp = File.createTempFile("gti", ".zip");
				Files.copy(newest, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
				onVersaoBaixada(info, tmp);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Falha ao buscar atualização em " + dir, e);
		}
	}

	static int compare(String v1, String v2) {
		String[] a = v1.split("\\.");
		String[] b = v2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return Integer.compare(x, y);
			}
		}
		return 0;
	}

	protected abstract boolean devoBaixarVersao(GtiUpdateVersaoInfo versao);

	protected abstract boolean onVersaoBaixada(GtiUpdateVersaoInfo versao, File file);
}
