// Stand-in for the design-time product's deployment model (not in this tree): an offer attribute definition.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** Definition of an offer attribute: its id, names and type (1 string, 2 number, 3 date, 4 currency). */
public class DepAttributeDef implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String displayName;
	private int attributeType;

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

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getAttributeType() {
		return attributeType;
	}

	public void setAttributeType(int attributeType) {
		this.attributeType = attributeType;
	}

	/** A separate copy of this definition. */
	public DepAttributeDef createNewInstance() {
		DepAttributeDef copy = new DepAttributeDef();
		copy.id = id;
		copy.name = name;
		copy.displayName = displayName;
		copy.attributeType = attributeType;
		return copy;
	}

	@Override
	public String toString() {
		return "AttributeDef[id=" + id + ", name=" + name + ", type=" + attributeType + "]";
	}
}
