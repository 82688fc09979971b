package br.com.ixvarix.smart;

import java.io.Serializable;

/**
 * Stand-in for the GTI Smart registry answer: the tenant's name and this installation's agent id.
 */
public class GppRegistry implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tenantName;
	private String agentId;

	public String getTenantName() {
		return tenantName;
	}

	public String getAgentId() {
		return agentId;
	}
}
