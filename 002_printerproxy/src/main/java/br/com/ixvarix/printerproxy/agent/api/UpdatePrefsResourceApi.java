package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.config.UpdatePrefs;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The automatic update preferences. Exported by gpp-agent over RMI.
 */
public interface UpdatePrefsResourceApi extends Remote {

    UpdatePrefs get() throws RemoteException;

    void save(UpdatePrefs prefs) throws RemoteException;
}
