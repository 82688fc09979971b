package br.com.ixvarix.printerproxy.agent.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Checks credentials and manages the unit service through the tenant's custom client; answers are JSON text. Exported by gpp-agent over RMI.
 */
public interface ClientResourceApi extends Remote {

    String checkCredentials(String tenantId, String stationName, String userLogin, String userPassword) throws RemoteException;

    String checkServiceStatus(String tenantId, String stationName) throws RemoteException;

    boolean containsServiceStatus(String tenantId) throws RemoteException;

    String turnServiceOn(String tenantId, String stationName, Integer port) throws RemoteException;

    String turnServiceOff(String tenantId, String stationName, Integer port) throws RemoteException;
}
