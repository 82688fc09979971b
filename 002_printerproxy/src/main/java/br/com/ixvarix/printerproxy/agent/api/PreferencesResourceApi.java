package br.com.ixvarix.printerproxy.agent.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The printing service's port. Exported by gpp-agent over RMI.
 */
public interface PreferencesResourceApi extends Remote {

    int get() throws RemoteException;

    void save(int port) throws RemoteException;
}
