// Stand-in for the design-time product's deployment model (not in this tree): the link to the event detection server.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** Where the remote event detection server is and which of its configurations applies. */
public class DepDetectConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private long deploymentConfigurationID;
	private String serverURL;

	public long getDeploymentConfigurationID() {
		return deploymentConfigurationID;
	}

	public String getServerURL() {
		return serverURL;
	}

}
