package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.config.InstallationInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The installation info kept in whoami.dat; null until saved. Exported by gpp-agent over RMI.
 */
public interface InstallationResourceApi extends Remote {

    InstallationInfo info() throws RemoteException;

    void save(InstallationInfo info) throws RemoteException;
}
