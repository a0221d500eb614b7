// Stand-in for the design-time product's deployment model (not in this tree): a custom response type code.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** A response type code and the code of the action it stands for. */
public class DepResponseType implements Serializable {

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
