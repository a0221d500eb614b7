// Stand-in for the design-time product's deployment model (not in this tree): a strategy of a campaign.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/** A strategy: the rule groups a campaign deploys to the channel. */
public class DepStrategy implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private Long campaignID;
	private Set<DepRuleGroup> ruleGroups = new LinkedHashSet<DepRuleGroup>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getCampaignID() {
		return campaignID;
	}

	public void setCampaignID(Long campaignID) {
		this.campaignID = campaignID;
	}

	public Set<DepRuleGroup> getRuleGroups() {
		return ruleGroups;
	}

}
