package br.com.ixvarix.printerproxy.agent.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Pings the GTI Smart server. Exported by gpp-agent over RMI.
 */
public interface PingResourceApi extends Remote {

    PingResult ping(String id, String ts) throws RemoteException;

    PingResult ping(int timeout) throws RemoteException;
}
