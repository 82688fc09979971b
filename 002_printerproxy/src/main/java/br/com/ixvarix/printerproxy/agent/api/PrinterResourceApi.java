package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.config.PrinterDetail;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The selected printer of each OS user. Exported by gpp-agent over RMI.
 */
public interface PrinterResourceApi extends Remote {

    PrinterDetail get(String user) throws RemoteException;

    void save(PrinterDetail pd, String user) throws RemoteException;
}
