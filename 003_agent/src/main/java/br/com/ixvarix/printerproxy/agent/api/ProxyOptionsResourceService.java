/*
 * RMI front for reading and saving the proxy options. Each call builds a new ProxyOptionsService,
 * which keeps the options in proxy.dat.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.agent.config.ProxyOptionsService;
import br.com.ixvarix.printerproxy.config.ProxyOptions;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RMI-exported service for the proxy options, kept by ProxyOptionsService.
 */
public class ProxyOptionsResourceService extends UnicastRemoteObject implements ProxyOptionsResourceApi {
  private static final long serialVersionUID = 1L;
  private static final Logger logger = LoggerFactory.getLogger(ProxyOptionsResourceService.class);

  public ProxyOptionsResourceService() throws RemoteException { }

  @Override
  public ProxyOptions get() throws RemoteException {
    // Null when nothing was ever saved.
    return new ProxyOptionsService().get();
  }

  @Override
  public void save(ProxyOptions options) throws RemoteException {
    // A null options object fails here with NullPointerException.
    logger.info("Salvando opções de proxy: host {}", options.getHost());
    // Only writes the file; nothing here changes the proxy that the running JVM uses.
    new ProxyOptionsService().save(options);
  }

}
