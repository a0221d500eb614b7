// Stand-in for the design-time product's deployment model (not in this tree): an attribute of a learning model.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** An attribute tracked by a learning model. */
public class DepLearningModelAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

}
