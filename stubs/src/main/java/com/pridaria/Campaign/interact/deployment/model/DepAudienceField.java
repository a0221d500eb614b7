// Stand-in for the design-time product's deployment model (not in this tree): one field of an audience ID.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** A field of an audience ID with its type name. */
public class DepAudienceField implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String type;

	public DepAudienceField(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return name + ":" + type;
	}
}
