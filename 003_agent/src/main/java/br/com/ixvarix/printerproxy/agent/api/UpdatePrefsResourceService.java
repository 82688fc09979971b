/*
 * Keeps UpdatePrefs in update.dat beside whoami.dat and serves them over RMI; every read goes to
 * the file.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.FileRepository;
import br.com.ixvarix.printerproxy.config.UpdatePrefs;

import com.obadaro.jinah.common.util.Nulls;

import java.nio.file.Path;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RMI-exported service that keeps the update preferences; the defaults until some are saved.
 */
public class UpdatePrefsResourceService extends UnicastRemoteObject implements UpdatePrefsResourceApi {
  private static final long serialVersionUID = 1L;
  private static final Logger logger = LoggerFactory.getLogger(UpdatePrefsResourceService.class);
  private static final Path PATH = InstallationResourceService.INFO_PATH.resolveSibling("update.dat");

  public UpdatePrefsResourceService() throws RemoteException { }

  @Override
  public UpdatePrefs get() throws RemoteException {
    // With no file, a new UpdatePrefs is returned, and its autoUpdate is TRUE.
    return Nulls.nvl(FileRepository.load(PATH, UpdatePrefs.class), new UpdatePrefs());
  }

  @Override
  public void save(UpdatePrefs prefs) throws RemoteException {
    // A null prefs fails here with NullPointerException before any write.
    logger.info("Salvando preferências de atualização: autoUpdate {}", prefs.getAutoUpdate());
    PATH.getParent().toFile().mkdirs();
    // Replaces the whole file, so every field of prefs is stored as given, a null autoUpdate
    // included.
    FileRepository.write(PATH, prefs);
  }

}
