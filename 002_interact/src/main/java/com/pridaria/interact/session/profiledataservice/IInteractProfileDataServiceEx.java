package com.pridaria.interact.session.profiledataservice;

import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.session.ISessionDataRootNode;
import com.pridaria.interact.session.NodeName;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.util.Map;

/**
 * Abstract for the optional/extra process of profile loading.
 *
 */
interface IInteractProfileDataServiceEx extends IInteractProfileDataService
{
	/**
	 * Check if the data service supports lazy loading.
	 * @param audienceId		The audience loaded.
	 * @param sessionData		The current session data for the audience with what has been loaded.  @see loadData.
	 * @param configData		Configuration obtained from the configuration set.
	 * @return	<code>true</code> if the data service supports lazy loading.  The actual lazy loading is done in the method @see doLazyLoading.
	 * 			<code>false</code> otherwise.
	 */
	boolean isSupportLazyLoading( IAudienceID audienceId, IInteractSessionData sessionData, Map<String, String> configData );

	/**
	 * Load a node lazily from the underline data source which was missing from the initial data loading.
	 * For example, a dimension which does not get loaded at the startup.
	 * It will replace any original content of the node after this call.
	 * @param cache		original root node of a session.
	 * @param audienceId		The audience loaded.
	 * @param sessionData		The current session data for the audience with what has been loaded.  @see loadData.
	 * @param nameOfNodeToLoad		The node which need to be lazily loaded.
	 * @param configurationData		An optional parameter holding other configuration obtained from the configuration set.
	 * @throws CalloutException
	 */
	void doLazyLoading( ISessionDataRootNode cache, IAudienceID audienceId, IInteractSessionData sessionData, NodeName nameOfNodeToLoad, Map<String, String> configurationData ) throws CalloutException;
}
