// Stand-in for the design-time product's deployment model (not in this tree): the rules of one segment.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/** The rules a strategy applies to one segment, with the cell they are counted under. */
public class DepRuleGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private String audienceLevel;
	private long segmentID;
	private DepTargetCell targetCell;
	private Integer learningMode;
	private DepLearningModel learningModel;
	private Set<DepRule> rules = new LinkedHashSet<DepRule>();

	public String getAudienceLevel() {
		return audienceLevel;
	}

	public void setAudienceLevel(String audienceLevel) {
		this.audienceLevel = audienceLevel;
	}

	public long getSegmentID() {
		return segmentID;
	}

	public void setSegmentID(long segmentID) {
		this.segmentID = segmentID;
	}

	public DepTargetCell getTargetCell() {
		return targetCell;
	}

	public void setTargetCell(DepTargetCell targetCell) {
		this.targetCell = targetCell;
	}

	public Integer getLearningMode() {
		return learningMode;
	}

	public DepLearningModel getLearningModel() {
		return learningModel;
	}

	public Set<DepRule> getRules() {
		return rules;
	}

}
