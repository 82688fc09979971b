/*
 * Serializable holder of a single auto-update flag.
 */
package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

/**
 * Automatic update preferences.
 */
public class UpdatePrefs implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as TRUE, so a fresh instance means updates are on; the setter may still store null.
     */
    private Boolean autoUpdate = Boolean.TRUE;

    public Boolean getAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(Boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }
}
