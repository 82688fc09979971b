package br.com.ixvarix.printerproxy.agent.config;

import br.com.ixvarix.printerproxy.FileRepository;
import br.com.ixvarix.printerproxy.agent.api.InstallationResourceService;
import br.com.ixvarix.printerproxy.config.ProxyOptions;

import java.nio.file.Path;

/**
 * Opções de proxy, em proxy.dat ao lado do whoami.dat; null se nunca salvas.
 */
public class ProxyOptionsService {

	private static final Path PATH = InstallationResourceService.INFO_PATH.resolveSibling("proxy.dat");

	public ProxyOptions get() {
		return FileRepository.load(PATH, ProxyOptions.class);
	}

	public void save(ProxyOptions options) {
		PATH.getParent().toFile().mkdirs();
		FileRepository.write(PATH, options);
	}
}
