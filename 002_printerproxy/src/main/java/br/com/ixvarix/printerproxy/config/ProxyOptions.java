/*
 * Serializable bean with the HTTP proxy host, port, noLocal flag and credentials. Every field is a
 * nullable object, so an unset value stays distinct from 0 or false.
 */
package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

/**
 * The HTTP proxy the agent goes through; no host means no proxy.
 */
public class ProxyOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    private String host;
    /**
     * Null when never set; unboxing it without a check throws NullPointerException.
     */
    private Integer port;
    private Boolean noLocal;
    private String usr;
    private String pwd;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Boolean getNoLocal() {
        return noLocal;
    }

    public void setNoLocal(Boolean noLocal) {
        this.noLocal = noLocal;
    }

    public String getUsr() {
        return usr;
    }

    public void setUsr(String usr) {
        this.usr = usr;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
