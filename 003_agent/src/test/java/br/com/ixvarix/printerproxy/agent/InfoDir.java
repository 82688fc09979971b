/*
 * Moves the folder that holds InstallationResourceService.INFO_PATH aside during a test and puts
 * it back afterwards. backup renames the folder to a sibling with the ".bak-teste" suffix and
 * leaves an empty folder in its place; restore then deletes whatever the test left there and
 * renames the saved copy back.
 */
package br.com.ixvarix.printerproxy.agent;

import br.com.ixvarix.printerproxy.agent.api.InstallationResourceService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** Guarda a pasta do whoami.dat (/opt/vb360-gpp) durante um teste e a devolve depois. */
public class InfoDir {

	public static final Path DIR = InstallationResourceService.INFO_PATH.getParent();
	private static final Path BAK = DIR.resolveSibling(DIR.getFileName() + ".bak-teste");

	public static void backup() throws IOException {
		if (Files.exists(DIR)) {
			Files.move(DIR, BAK);
		}
		DIR.toFile().mkdirs();
	}

	public static void restore() throws IOException {
		// The test's folder is removed first because Files.move without REPLACE_EXISTING fails
		// when the target exists.
		delete(DIR);
		if (Files.exists(BAK)) {
			Files.move(BAK, DIR);
		}
	}

	public static void delete(Path path) throws IOException {
		if (Files.exists(path)) {
			try (Stream<Path> s = Files.walk(path)) {
				// Reverse path order puts each child before its parent, so every folder is already
				// empty when its own delete runs.
				s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}
}
