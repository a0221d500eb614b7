// Stand-in for the design-time product's deployment model (not in this tree): the settings shared by all interactive channels.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Settings shared by every interactive channel; stored on its own in the global deployment table. */
public interface IGlobalData extends Serializable {

	Collection<DepAudienceLevel> getAudienceLevels();
	Map<String, DepCHRHTables> getCHRHTablesMap();
	Collection<DepContactStatus> getContactStatuses();
	Collection<DepResponseType> getResponseTypes();
	Collection<DepCustomMacro> getCustomMacros();
	String getEventPatternPrefix();
	String getRTAttrPrefix();
	DepInteractLearningConfig getLearningConfig();
	Map<Long, DepAttributeDef> getOfferAttributeDefMap();
	List<DepRealTimeAttribute> getRealTimeAttributes();
}
