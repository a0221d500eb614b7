// Stand-in for the design-time product's deployment model (not in this tree): a rule that resets a pattern's state.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** How and when the state of a pattern is reset. */
public class DepEventPatternReset implements Serializable {

	private static final long serialVersionUID = 1L;

	private long resetId;
	private long patternId;
	private int resetType;
	private String criteria;

	public long getResetId() {
		return resetId;
	}

	public void setResetId(long resetId) {
		this.resetId = resetId;
	}

	public void setPatternId(long patternId) {
		this.patternId = patternId;
	}

	public int getResetType() {
		return resetType;
	}

	public void setResetType(int resetType) {
		this.resetType = resetType;
	}

	public String getCriteria() {
		return criteria;
	}

	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}

}
