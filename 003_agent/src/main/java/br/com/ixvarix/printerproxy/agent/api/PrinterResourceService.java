/*
 * Maps operating-system user names to a PrinterDetail in printers.dat, exposed over RMI. Every
 * call loads the whole map from the file, and save writes the whole map back.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.FileRepository;
import br.com.ixvarix.printerproxy.config.PrinterDetail;

import com.obadaro.jinah.common.util.Nulls;

import java.nio.file.Path;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RMI-exported service that keeps each OS user's printer in printers.dat. The last saved printer
 * is also kept under ":recente".
 */
public class PrinterResourceService extends UnicastRemoteObject implements PrinterResourceApi {
  private static final long serialVersionUID = 1L;
  private static final Logger logger = LoggerFactory.getLogger(PrinterResourceService.class);
  private static final Path PATH = InstallationResourceService.INFO_PATH.resolveSibling("printers.dat");
  private static final String RECENTE = ":recente";

  public PrinterResourceService() throws RemoteException { }

  @Override
  public PrinterDetail get(String user) throws RemoteException {
    // An unknown user or a missing file gives null.
    return Nulls.nvl(FileRepository.load(PATH, Printers.class), new Printers()).get(user);
  }

  @Override
  public synchronized void save(PrinterDetail pd, String user) throws RemoteException {
    logger.info("Salvando impressora {} para o usuário {}", pd != null ? pd.getName() : null, user);
    Printers printers = Nulls.nvl(FileRepository.load(PATH, Printers.class), new Printers());
    if (pd == null) {
      // Removing a user leaves ":recente" alone: after saving ana then bia and removing ana,
      // ":recente" still holds bia's printer, and it keeps it even if bia is removed too.
      printers.remove(user);
    } else {
      printers.put(user, pd);
      printers.put(RECENTE, pd);
    }
    PATH.getParent().toFile().mkdirs();
    FileRepository.write(PATH, printers);
  }

  /** Usuário -> impressora, como gravado em printers.dat. */
  private static class Printers extends HashMap<String, PrinterDetail> {
    private static final long serialVersionUID = 1L;
  }

}
