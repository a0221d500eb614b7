package com.pridaria.interact.session.profiledataservice;

import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.session.AudienceId;
import com.pridaria.interact.session.ISessionDataRootNode;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.util.IParameterizableCallout;

import java.util.Map;

/**
 * The profile data load API.
 */
public interface IInteractProfileDataService extends IParameterizableCallout {
	/**
	 * Load the profile data for the specified audience type and ID. 
	 * 
	 * @param audienceId
	 * @param sessionData the session data maintained by the runtime environment; the usage of these data is implementation-dependent
	 * @param configurationData any plugin-defined data configuration
	 * @return the root node of the loaded data
	 * @exception AudienceNotFoundException if there is no corresponding record for the specified audience level
	 */
	ISessionDataRootNode loadData(AudienceId audienceId, IInteractSessionData sessionData,
			Map<String, String> configurationData) throws CalloutException, AudienceNotFoundException;
}
