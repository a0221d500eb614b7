// Stand-in for the design-time product's deployment model (not in this tree): a rule's eligibility or scoring expression.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** A stored expression used by a rule, as a condition or as a score depending on its enable state. */
public class DepPredicate implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String description;
	private Long folderId;
	private String predicate;
	private int enableStateId;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Long getFolderId() {
		return folderId;
	}

	public String getPredicate() {
		return predicate;
	}

	public int getEnableStateId() {
		return enableStateId;
	}

}
