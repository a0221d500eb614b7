// Stand-in for the design-time product's deployment model (not in this tree): a condition on a pattern item.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** An event attribute and the value it must have. */
public class DepEventPatternItemCondition implements Serializable {

	private static final long serialVersionUID = 1L;

	private String attributeName;
	private String expectedAttributeValue;

	public String getAttributeName() {
		return attributeName;
	}

	public String getExpectedAttributeValue() {
		return expectedAttributeValue;
	}

}
