package br.com.ixvarix.printerproxy.user.backend.repo;

import br.com.ixvarix.printerproxy.FileRepository;
import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.config.InstallationInfo;

/**
 * Leitura direta do whoami.dat, para quando o gpp-agent não responde.
 */
public class InstallationInfoRepository {

	public InstallationInfo info() {
		return FileRepository.load(GppConstants.IS_WINDOWS ? GppConstants.INFO_PATH_WIN : GppConstants.INFO_PATH_LINUX,
				InstallationInfo.class);
	}
}
