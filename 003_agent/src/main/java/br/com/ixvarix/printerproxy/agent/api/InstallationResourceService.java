/*
 * Reads and writes the InstallationInfo in whoami.dat for RMI callers. INFO_PATH picks the Windows
 * or Linux location once, and the other file-backed services place their files beside it.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.FileRepository;
import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.config.InstallationInfo;

import java.nio.file.Path;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RMI-exported service that keeps the installation info in whoami.dat. The agent's other files
 * live in the same folder.
 */
public class InstallationResourceService extends UnicastRemoteObject implements InstallationResourceApi {
  private static final long serialVersionUID = 1L;
  private static final Logger logger = LoggerFactory.getLogger(InstallationResourceService.class);

  public static final Path INFO_PATH = GppConstants.IS_WINDOWS ? GppConstants.INFO_PATH_WIN : GppConstants.INFO_PATH_LINUX;

  public InstallationResourceService() throws RemoteException { }

  @Override
  public InstallationInfo info() throws RemoteException {
    // Returns null when whoami.dat does not exist.
    return FileRepository.load(INFO_PATH, InstallationInfo.class);
  }

  @Override
  public void save(InstallationInfo info) throws RemoteException {
    // A null info fails here with NullPointerException before anything is written.
    logger.info("Salvando instalação {} em {}", info.getInstallId(), INFO_PATH);
    // Creates the folder so the first save also works on a fresh machine; an existing folder is
    // left as it is.
    INFO_PATH.getParent().toFile().mkdirs();
    FileRepository.write(INFO_PATH, info);
  }

}
