// Stand-in for the design-time product's deployment model (not in this tree): the template attribute behind an offer attribute.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** A template attribute; a parameter is filled at run time instead of stored with the offer. */
public class DepAttributeEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private boolean parameter;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isParameter() {
		return parameter;
	}

	DepAttributeEntity copy() {
		DepAttributeEntity copy = new DepAttributeEntity();
		copy.name = name;
		copy.parameter = parameter;
		return copy;
	}
}
