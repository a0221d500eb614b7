// Stand-in for the design-time product's triggered message model (not in this tree): when a branch applies.
package com.pridaria.Campaign.interact.datamodel.triggeredmessage;

import java.io.Serializable;

/** A branch applies to sessions of its audience level (blank: any) for which its expression (blank: none) holds. */
public class EligibilityRule implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String audienceLevel;
	private final String ruleExpression;

	public EligibilityRule(String audienceLevel, String ruleExpression) {
		this.audienceLevel = audienceLevel;
		this.ruleExpression = ruleExpression;
	}

	public String getAudienceLevel() {
		return audienceLevel;
	}

	public String getRuleExpression() {
		return ruleExpression;
	}
}
