// Stand-in for the design-time product's deployment model (not in this tree): the key of an offers SQL template.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** Key of an offers SQL template: its name. */
public class DepOffersBySQLKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	public DepOffersBySQLKey(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DepOffersBySQLKey
				&& (name == null ? ((DepOffersBySQLKey) obj).name == null : name.equals(((DepOffersBySQLKey) obj).name));
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
