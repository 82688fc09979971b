/*
 * Provides two remote ping operations against the GTI Smart service through `GtiSmartClient`. One
 * sends an id and timestamp, checks that the id is echoed back and measures the clock offset. The
 * other is a timed reachability check on the service host. Failures become a `GppException`, with
 * different `AgentError` codes for `GtiSmartException` and for any other throwable.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.GppException;
import br.com.ixvarix.printerproxy.agent.AgentError;
import br.com.ixvarix.smart.GtiSmartClient;
import br.com.ixvarix.smart.GtiSmartException;
import br.com.ixvarix.smart.GtiSmartPong;

import com.obadaro.jinah.common.util.Preconditions;

import java.net.URI;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingResourceService extends UnicastRemoteObject implements PingResourceApi {
  private static final long serialVersionUID = 1L;
  private static final Logger logger = LoggerFactory.getLogger(PingResourceService.class);
  
  public PingResourceService() throws RemoteException { }

  @Override
  public PingResult ping(String id, String ts) throws RemoteException {
    Preconditions.checkArgumentNotNull(id, "id null");
    Preconditions.checkArgumentNotNull(ts, "ts null");
    
    try {
      logger.debug("Ping Smart");
      GtiSmartPong pong = new GtiSmartClient().ping(id, ts);
      final Instant localTime = Instant.now();
      // The offset is remote time minus local time. For example, a remote 1000500 against a local
      // 1000000 gives 500, meaning the remote clock is ahead. Local time is read after the reply
      // arrives, so the offset also includes the response delay.
      final Long diff = pong.getTimeAsLong() - localTime.toEpochMilli();
      // The first flag is true only when the pong echoes the exact id that was sent.
      return new PingResult(id.equals(pong.getPong()), Instant.ofEpochMilli(pong.getTimeAsLong()), localTime, diff);
    } catch (GtiSmartException e) {
      logger.error(AgentError.SMART_PING.message(), e);
      throw new GppException(AgentError.SMART_PING);
    } catch (Throwable e) {
      logger.error("Erro pingar GTI Smart", e);
      throw new GppException(AgentError.SMART_PING_UNEXPECTED);      
    }
  }

  @Override
  public PingResult ping(int timeout) throws RemoteException {
    try {
      long reqTime = new GtiSmartClient().ping(timeout);
      // A return of -1 marks the host as unreachable; any other value is the request time. The
      // host name reported is parsed from the URL that `GtiSmartClient.host()` returns.
      return new PingResult(URI.create(GtiSmartClient.host()).getHost(), reqTime != -1, reqTime);
    } catch (GtiSmartException e) {
      logger.error(AgentError.SMART_PING.message(), e);
      throw new GppException(AgentError.SMART_PING_TCP);
    } catch (Throwable e) {
      logger.error("Erro pingar GTI Smart", e);
      throw new GppException(AgentError.SMART_PING_UNEXPECTED_TCP);      
    }
  }

}
