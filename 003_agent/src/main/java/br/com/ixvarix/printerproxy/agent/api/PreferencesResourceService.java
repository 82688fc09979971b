/*
 * Keeps one int over RMI, the printing service's port, in preferences.dat beside whoami.dat.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.FileRepository;

import com.obadaro.jinah.common.util.Nulls;

import java.nio.file.Path;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RMI-exported service that keeps the printing service's port; 8080 until one is saved.
 */
public class PreferencesResourceService extends UnicastRemoteObject implements PreferencesResourceApi {
  private static final long serialVersionUID = 1L;
  private static final Logger logger = LoggerFactory.getLogger(PreferencesResourceService.class);
  private static final Path PATH = InstallationResourceService.INFO_PATH.resolveSibling("preferences.dat");

  public PreferencesResourceService() throws RemoteException { }

  @Override
  public int get() throws RemoteException {
    // A missing file loads as null and nvl substitutes 8080; after save(9100), get() returns 9100.
    return Nulls.nvl(FileRepository.load(PATH, Integer.class), 8080);
  }

  @Override
  public void save(int port) throws RemoteException {
    logger.info("Salvando porta do serviço de impressão: {}", port);
    // Any int is accepted; no port range is checked.
    PATH.getParent().toFile().mkdirs();
    // The int is boxed to Integer on write, which matches the Integer.class that get() reads.
    FileRepository.write(PATH, port);
  }

}
