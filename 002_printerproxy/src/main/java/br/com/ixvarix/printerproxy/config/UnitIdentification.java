/*
 * Serializable bean holding a registered unit's external id plus the login and password of the
 * user who registered it. Values are stored as given, with no checks.
 */
package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

/**
 * The unit (station) an installation is registered for, with the user that registered it.
 */
public class UnitIdentification implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All three are null on a new instance, and nothing here requires them to be set together.
     */
    private String externalId;
    private String externalUserLogin;
    private String externalUserPassword;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getExternalUserLogin() {
        return externalUserLogin;
    }

    public void setExternalUserLogin(String externalUserLogin) {
        this.externalUserLogin = externalUserLogin;
    }

    public String getExternalUserPassword() {
        return externalUserPassword;
    }

    public void setExternalUserPassword(String externalUserPassword) {
        this.externalUserPassword = externalUserPassword;
    }
}
