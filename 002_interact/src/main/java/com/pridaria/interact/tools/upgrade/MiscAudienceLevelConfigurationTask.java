/*
 * Adds three string properties that name tables, plus a setAudienceMode dropdown, to every
 * audience level category. Properties that already exist keep their values, and only missing
 * dropdown options are added.
 */
package com.pridaria.interact.tools.upgrade;

import com.unica.manager.configuration.datamodel.Category;
import com.unica.manager.configuration.datamodel.Property;
import com.unica.manager.exceptions.ConfigurationElementException;

public class MiscAudienceLevelConfigurationTask extends
		BaseAddAudienceLevelNodesTask {

	@Override
	protected void constructNewCategory(Category audienceLevelNode) throws ConfigurationElementException {
		createStringProperty(audienceLevelNode, "userEventLoggingTable",
				"UACI_UserEventActivity");
		createStringProperty(audienceLevelNode, "patternStateTable",
				"UACI_EventPatternState");	
		Property trmtTbl = createStringProperty(audienceLevelNode, "treatmentTable",
				"UACI_Treatment");
		// Applied to whatever property the call returns, new or existing, so a rerun also hides an
		// existing treatmentTable.
		trmtTbl.setHidden(true);
		
		// The audience mode dropdown (ProfileForAudienceBean reads setAudienceMode), with
		// PARAMETER_PRIORITY as the selected option.
		createDropDownProperty(audienceLevelNode, "setAudienceMode", "PARAMETER_PRIORITY", "PARAMETER_PRIORITY", "PROFILE_PRIORITY");
	}	
}
