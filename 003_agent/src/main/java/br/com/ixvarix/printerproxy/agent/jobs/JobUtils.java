/*
 * Lists the folders that may hold an installation and loads the whoami.dat found under one of
 * them.
 */
package br.com.ixvarix.printerproxy.agent.jobs;

import br.com.ixvarix.printerproxy.FileRepository;
import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.agent.api.InstallationResourceService;
import br.com.ixvarix.printerproxy.config.InstallationInfo;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class JobUtils {

	private JobUtils() {
	}

	/**
	 * Pastas que podem conter vb360-gpp/whoami.dat: a de cada usuário do SO e a raiz de INFO_PATH.
	 */
	public static List<Path> listUsersDirs() {
		List<Path> dirs = new ArrayList<>();
		// On Windows it lists %SystemDrive%\Users, on other systems /home; only subfolders are
		// kept.
		File[] homes = new File(GppConstants.IS_WINDOWS ? System.getenv("SystemDrive") + "\\Users" : "/home").listFiles(File::isDirectory);
		// listFiles gives null for a missing or unreadable folder, for example when SystemDrive is
		// unset and the path becomes "null\Users"; only the last entry is returned then.
		if (homes != null) {
			for (File home : homes) {
				dirs.add(home.toPath());
			}
		}
		// Always appended last: the folder two levels above whoami.dat.
		dirs.add(InstallationResourceService.INFO_PATH.getParent().getParent());
		return dirs;
	}

	public static InstallationInfo getInstallationInfoFromUserDir(Path userDir) {
		// Null when that folder has no vb360-gpp/whoami.dat.
		return FileRepository.load(userDir.resolve(Paths.get("vb360-gpp", "whoami.dat")), InstallationInfo.class);
	}
}
