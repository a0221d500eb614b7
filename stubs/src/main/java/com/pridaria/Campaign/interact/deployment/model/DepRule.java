// Stand-in for the design-time product's deployment model (not in this tree): a treatment rule.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A rule that offers an offer in a zone (or all zones), with its score and eligibility expression. */
public class DepRule implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private boolean disabled;
	private DepOffer offer;
	private DepZone zone;
	private DepPredicate predicate;
	private Double marketWeight;
	private Double maxScore;
	private Double suppressCount;
	private List<DepRuleOfferAttributeMapping> offerAttributeMappings = new ArrayList<DepRuleOfferAttributeMapping>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean getDisabled() {
		return disabled;
	}

	public DepOffer getOffer() {
		return offer;
	}

	public void setOffer(DepOffer offer) {
		this.offer = offer;
	}

	public DepZone getZone() {
		return zone;
	}

	public void setZone(DepZone zone) {
		this.zone = zone;
	}

	public DepPredicate getPredicate() {
		return predicate;
	}

	public Double getMarketWeight() {
		return marketWeight;
	}

	public void setMarketWeight(Double marketWeight) {
		this.marketWeight = marketWeight;
	}

	public Double getMaxScore() {
		return maxScore;
	}

	public Double getSuppressCount() {
		return suppressCount;
	}

	public List<DepRuleOfferAttributeMapping> getOfferAttributeMappings() {
		return offerAttributeMappings;
	}

}
