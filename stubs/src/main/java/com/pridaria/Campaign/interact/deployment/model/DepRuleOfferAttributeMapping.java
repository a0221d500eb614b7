// Stand-in for the design-time product's deployment model (not in this tree): an expression that gives an offer attribute its value.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** Maps a parameterized offer attribute to the expression that computes it. */
public class DepRuleOfferAttributeMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	private long attributeId;
	private String name;
	private String expression;

	public long getAttributeId() {
		return attributeId;
	}

	public String getName() {
		return name;
	}

	public String getExpression() {
		return expression;
	}

}
