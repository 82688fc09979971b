/*
 * A serializable carrier for the result of a ping. The two constructors fill different fields: one
 * records a host with a request time, the other compares server and local time with a difference.
 * Fields that the chosen constructor does not set stay null until a setter fills them.
 */
package br.com.ixvarix.printerproxy.agent.api;

import java.io.Serializable;
import java.time.Instant;

public class PingResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String host;
    private boolean success;
    private Instant serverTime;
    private Instant localTime;
    private Long difference;
    private Long requestTime;

    /**
     * This is for reachability results; serverTime, localTime and difference stay null.
     */
    public PingResult(String host, boolean success, Long requestTime) {
        this.host = host;
        this.success = success;
        this.requestTime = requestTime;
    }

    /**
     * This is for clock comparison; host and requestTime stay null.
     */
    public PingResult(boolean success, Instant serverTime, Instant localTime, Long difference) {
        this.success = success;
        this.serverTime = serverTime;
        this.localTime = localTime;
        this.difference = difference;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Instant getServerTime() {
        return serverTime;
    }

    public void setServerTime(Instant serverTime) {
        this.serverTime = serverTime;
    }

    public Instant getLocalTime() {
        return localTime;
    }

    public void setLocalTime(Instant localTime) {
        this.localTime = localTime;
    }

    public Long getDifference() {
        return difference;
    }

    public void setDifference(Long difference) {
        this.difference = difference;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(Long requestTime) {
        this.requestTime = requestTime;
    }
}
