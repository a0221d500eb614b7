// Stand-in for the design-time product's deployment model (not in this tree): an interaction point.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** An interaction point inside a zone. */
public class DepIntPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String description;
	private String defaultString;
	private DepZone zone;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public String getDefaultString() {
		return defaultString;
	}

	public void setDefaultString(String defaultString) {
		this.defaultString = defaultString;
	}

	public DepZone getZone() {
		return zone;
	}

	public void setZone(DepZone zone) {
		this.zone = zone;
	}

	@Override
	public String toString() {
		return "InteractionPoint[id=" + id + ", name=" + name + "]";
	}
}
