// Stand-in for the design-time product's deployment model (not in this tree): the built-in learning settings.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Settings of the built-in learning. */
public class DepInteractLearningConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private Set<String> learningAttributes = new LinkedHashSet<String>();
	private Map<String, Set<DepLearningBinDefinition>> attributeBins = new LinkedHashMap<String, Set<DepLearningBinDefinition>>();
	private Integer confidenceLevel;
	private int maxAttributeNames;
	private int maxAttributeValues;
	private int minPresentCountThreshold;
	private String otherAttributeValue;
	private Integer percentRandomSelection;
	private Float recencyWeightingFactor;
	private Integer recencyWeightingPeriod;
	private boolean enablePruning;

	public Set<String> getLearningAttributes() {
		return learningAttributes;
	}

	public Map<String, Set<DepLearningBinDefinition>> getAttributeBins() {
		return attributeBins;
	}

	public Integer getConfidenceLevel() {
		return confidenceLevel;
	}

	public int getMaxAttributeNames() {
		return maxAttributeNames;
	}

	public int getMaxAttributeValues() {
		return maxAttributeValues;
	}

	public int getMinPresentCountThreshold() {
		return minPresentCountThreshold;
	}

	public String getOtherAttributeValue() {
		return otherAttributeValue;
	}

	public Integer getPercentRandomSelection() {
		return percentRandomSelection;
	}

	public Float getRecencyWeightingFactor() {
		return recencyWeightingFactor;
	}

	public Integer getRecencyWeightingPeriod() {
		return recencyWeightingPeriod;
	}

	public boolean isEnablePruning() {
		return enablePruning;
	}

}
