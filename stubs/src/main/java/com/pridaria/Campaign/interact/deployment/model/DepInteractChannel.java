// Stand-in for the design-time product's deployment model (not in this tree): an interactive channel and everything deployed with it.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** An interactive channel: zones, events, flowcharts, strategies, constraints, learning and table settings. */
public class DepInteractChannel implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String description;
	private long updatedBy;
	private Collection<DepZone> zones = new ArrayList<DepZone>();
	private Collection<DepCategory> categories = new ArrayList<DepCategory>();
	private Set<DepIntFlowchart> intFlowchart = new LinkedHashSet<DepIntFlowchart>();
	private Set<DepStrategy> strategies = new LinkedHashSet<DepStrategy>();
	private Collection<DepConstraint> constraints = new ArrayList<DepConstraint>();
	private Map<String, DepProfileMap> profileMaps = new LinkedHashMap<String, DepProfileMap>();
	private Map<DepOffersByTblKey, DepOffersByTbl> offersByTblMap = new LinkedHashMap<DepOffersByTblKey, DepOffersByTbl>();
	private Map<DepOffersBySQLKey, DepOffersBySQL> offersBySQLMap = new LinkedHashMap<DepOffersBySQLKey, DepOffersBySQL>();
	private String defaultOffersBySQLName;
	private int offerThreshold;
	private Integer learningMode;
	private DepLearningModel learningModel;
	private Collection<DepLearningModel> learningModels = new ArrayList<DepLearningModel>();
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(long updatedBy) {
		this.updatedBy = updatedBy;
	}

	public Collection<DepZone> getZones() {
		return zones;
	}

	public Collection<DepCategory> getCategories() {
		return categories;
	}

	public Set<DepIntFlowchart> getIntFlowchart() {
		return intFlowchart;
	}

	public Set<DepStrategy> getStrategies() {
		return strategies;
	}

	public Collection<DepConstraint> getConstraints() {
		return constraints;
	}

	public Map<String, DepProfileMap> getProfileMaps() {
		return profileMaps;
	}

	public Map<DepOffersByTblKey, DepOffersByTbl> getOffersByTblMap() {
		return offersByTblMap;
	}

	public Map<DepOffersBySQLKey, DepOffersBySQL> getOffersBySQLMap() {
		return offersBySQLMap;
	}

	public String getDefaultOffersBySQLName() {
		return defaultOffersBySQLName;
	}

	public int getOfferThreshold() {
		return offerThreshold;
	}

	public Integer getLearningMode() {
		return learningMode;
	}

	public DepLearningModel getLearningModel() {
		return learningModel;
	}

	public Collection<DepLearningModel> getLearningModels() {
		return learningModels;
	}

	public Float getPercentRandom() {
		return percentRandom;
	}

	public void setPercentRandom(Float percentRandom) {
		this.percentRandom = percentRandom;
	}

	public Integer getRuleGroupResolutionType() {
		return ruleGroupResolutionType;
	}

	public void setRuleGroupResolutionType(Integer ruleGroupResolutionType) {
		this.ruleGroupResolutionType = ruleGroupResolutionType;
	}

	/** The channel's constraint with the given id, or null. */
	public DepConstraint getConstraintById(long constraintId) {
		for (DepConstraint constraint : constraints) {
			if (constraint.getId() == constraintId) {
				return constraint;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "InteractiveChannel[id=" + id + ", name=" + name + "]";
	}
}
