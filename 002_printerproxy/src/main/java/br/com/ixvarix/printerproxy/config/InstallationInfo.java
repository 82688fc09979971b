/*
 * A serializable bean read and written through FileRepository and passed over RMI by
 * InstallationResourceApi. Every field is an object type, so any of them can be null, as when the
 * backend tests' setUp sets only installId.
 */
package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

/**
 * Identifies this installation: its id, the tenant and unit it was registered for, and the agent id GTI Smart gave it.
 */
public class InstallationInfo implements Serializable {

    /**
     * Both RMI ends must share this value, or deserialization fails with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String installId;
    private String tenantId;
    private String tenantName;
    private String agentId;
    /**
     * Boolean rather than boolean, so null is possible besides true and false; unboxing a null
     * throws NullPointerException.
     */
    private Boolean mpfw;
    /**
     * The unit posted at registration, with externalId, login and password; the backend returns
     * the password empty.
     */
    private UnitIdentification unit;
    private Boolean legacyMigrationFailed;

    public String getInstallId() {
        return installId;
    }

    public void setInstallId(String installId) {
        this.installId = installId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public Boolean getMpfw() {
        return mpfw;
    }

    public void setMpfw(Boolean mpfw) {
        this.mpfw = mpfw;
    }

    public UnitIdentification getUnit() {
        return unit;
    }

    public void setUnit(UnitIdentification unit) {
        this.unit = unit;
    }

    public Boolean getLegacyMigrationFailed() {
        return legacyMigrationFailed;
    }

    public void setLegacyMigrationFailed(Boolean legacyMigrationFailed) {
        this.legacyMigrationFailed = legacyMigrationFailed;
    }
}
