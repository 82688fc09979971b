package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.smart.GppRegistry;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Registers this installation with the GTI Smart registry. Exported by gpp-agent over RMI.
 */
public interface RegistryResourceApi extends Remote {

    GppRegistry identity(InstallationInfo info) throws RemoteException;
}
