package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.config.ProxyOptions;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The HTTP proxy options. Exported by gpp-agent over RMI.
 */
public interface ProxyOptionsResourceApi extends Remote {

    ProxyOptions get() throws RemoteException;

    void save(ProxyOptions options) throws RemoteException;
}
