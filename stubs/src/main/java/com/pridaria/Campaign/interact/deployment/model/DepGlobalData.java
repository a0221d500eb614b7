// Stand-in for the design-time product's deployment model (not in this tree): the global settings as the sender fills them.
package com.pridaria.Campaign.interact.deployment.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Plain holder of the global settings. */
public class DepGlobalData implements IGlobalData {

	private static final long serialVersionUID = 1L;

	private Collection<DepAudienceLevel> audienceLevels = new ArrayList<DepAudienceLevel>();
	private Map<String, DepCHRHTables> chrhTablesMap = new LinkedHashMap<String, DepCHRHTables>();
	private Collection<DepContactStatus> contactStatuses = new ArrayList<DepContactStatus>();
	private Collection<DepResponseType> responseTypes = new ArrayList<DepResponseType>();
	private Collection<DepCustomMacro> customMacros = new ArrayList<DepCustomMacro>();
	private String eventPatternPrefix;
	private String rtAttrPrefix;
	private DepInteractLearningConfig learningConfig = new DepInteractLearningConfig();
	private Map<Long, DepAttributeDef> offerAttributeDefMap = new LinkedHashMap<Long, DepAttributeDef>();
	private List<DepRealTimeAttribute> realTimeAttributes = new ArrayList<DepRealTimeAttribute>();

	public Collection<DepAudienceLevel> getAudienceLevels() {
		return audienceLevels;
	}

	public Map<String, DepCHRHTables> getCHRHTablesMap() {
		return chrhTablesMap;
	}

	public Collection<DepContactStatus> getContactStatuses() {
		return contactStatuses;
	}

	public Collection<DepResponseType> getResponseTypes() {
		return responseTypes;
	}

	public Collection<DepCustomMacro> getCustomMacros() {
		return customMacros;
	}

	public String getEventPatternPrefix() {
		return eventPatternPrefix;
	}

	public String getRTAttrPrefix() {
		return rtAttrPrefix;
	}

	public DepInteractLearningConfig getLearningConfig() {
		return learningConfig;
	}

	public Map<Long, DepAttributeDef> getOfferAttributeDefMap() {
		return offerAttributeDefMap;
	}

	public List<DepRealTimeAttribute> getRealTimeAttributes() {
		return realTimeAttributes;
	}

	@Override
	public String toString() {
		return "GlobalData[audienceLevels=" + audienceLevels + ", offerAttributes=" + offerAttributeDefMap.keySet() + ", customMacros=" + customMacros.size() + ", eventPatternPrefix=" + eventPatternPrefix + ", rtAttrPrefix=" + rtAttrPrefix + "]";
	}
}
