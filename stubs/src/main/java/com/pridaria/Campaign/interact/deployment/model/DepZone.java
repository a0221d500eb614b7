// Stand-in for the design-time product's deployment model (not in this tree): a zone of an interactive channel.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/** A zone: a group of interaction points with its own learning settings. */
public class DepZone implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private DepInteractChannel interactChannel;
	private Set<DepIntPoint> intPoints = new LinkedHashSet<DepIntPoint>();
	private Integer learningMode;
	private DepLearningModel learningModel;
	private Float percentRandom;
	private Integer ruleGroupResolutionType;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DepInteractChannel getInteractChannel() {
		return interactChannel;
	}

	public void setInteractChannel(DepInteractChannel interactChannel) {
		this.interactChannel = interactChannel;
	}

	public Set<DepIntPoint> getIntPoints() {
		return intPoints;
	}

	public Integer getLearningMode() {
		return learningMode;
	}

	public DepLearningModel getLearningModel() {
		return learningModel;
	}

	public Float getPercentRandom() {
		return percentRandom;
	}

	public Integer getRuleGroupResolutionType() {
		return ruleGroupResolutionType;
	}

	@Override
	public String toString() {
		return "Zone[id=" + id + ", name=" + name + "]";
	}
}
