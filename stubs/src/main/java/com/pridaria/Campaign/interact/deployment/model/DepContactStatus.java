// Stand-in for the design-time product's deployment model (not in this tree): a custom contact status code.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** A contact status code and the code of the action it stands for. */
public class DepContactStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private int action;

	public String getCode() {
		return code;
	}

	public int getAction() {
		return action;
	}

}
