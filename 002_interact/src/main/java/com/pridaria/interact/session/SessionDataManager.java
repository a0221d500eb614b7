/*
 * Builds per-session profile state and fills it from the profile data services configured for an
 * audience level. createSessionData stores the channel name and ID and tries to resolve the
 * profile table, first from the channel's deployed table mapping and then from configuration;
 * loadData resolves it again if that left it null. loadData asks each data service in turn for the
 * full profile and merges every non-null result, while doLazyLoading asks each service that
 * supports it for a single parameter. Both loops time and count every service call on that
 * service's statistics bean through small helpers that skip a null bean.
 */
package com.pridaria.interact.session;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableMappingInfo;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean;
import com.pridaria.interact.exceptions.AudienceIDNotFoundException;
import com.pridaria.interact.exceptions.ProfileManagerException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.session.profiledataservice.AudienceNotFoundException;
import com.pridaria.interact.session.profiledataservice.InteractProfileDataServiceManager;
import com.pridaria.interact.session.profiledataservice.ProfileDataServiceContainer;
import com.pridaria.interact.session.profiledataservice.ProfileDataServiceStats;
import com.pridaria.interact.session.profiledataservice.ProfileDataServiceStatsEx;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * Manages data relevant with audience's profile data such as lazy loading profile, data etc.
 *
 */
public class SessionDataManager
{

    /**
     * Shared by all the static methods; the class keeps no other state, so every piece of session
     * state lives in the InteractSessionData passed in.
     */
    private static InteractLogger _logger = InteractLogger.getLogger(SessionDataManager.class);
    
    /**
     * Create and initialize the session cache data for the given interactive channel and audience.
     * <p>The profile table name is pre-populated when it can be resolved; otherwise the error is logged
     * and the session data is still returned.
     * 
     * @param icName - the interactive channel name
     * @param audienceId - a valid IAudienceID instance
     * @return the newly created session data
     */
    public static InteractSessionData createSessionData(String icName, IAudienceID audienceId)
    {
        InteractSessionData sessionData = new InteractSessionData();
        // The channel name is stored before the lookup below, so it is present even when
        // everything in the try block fails.
        sessionData.setValue("UACIInteractiveChannelName", icName);
        
        // Any failure in this block, including a failed channel lookup, is only logged; if the
        // lookup fails, the channel ID value is not set either and the session comes back holding
        // just the channel name.
        try
        {
            long icId = DeploymentCacheManager.getInstance().getInteractiveChannel(icName).getId();
            // The ID is stored as a double, so readers such as loadData parse it back through its
            // string form.
            sessionData.setValue("UACIInteractiveChannelID", (double)icId);
            String profileTblName = getProfileTable(audienceId.getAudienceLevel(), icId);
            // The resolved name may be null without an exception, for example when the channel has
            // no deployment cache; loadData retries the resolution while the stored name is null.
            sessionData.setProfileTableName(profileTblName);
        }
        catch (Exception e)
        {
            _logger.error("Error while trying to find the profile table for interactive channel "
                    + icName + " and audience level " + audienceId.getAudienceLevel() + ". Interact session was still created, but without profile table infomation pre-populated", e);
        }
        
        return sessionData;
    }
    
    /**
     * Returns the profile table for an audience level on a channel, or null when the channel has
     * no deployment cache or when neither the deployed mapping nor configuration names one;
     * configuration errors are logged at warn level and turned into null rather than thrown.
     */
    private static String getProfileTable(String audienceLevel, long icId) throws SystemException
    {
        DeploymentCache deploymentCache = DeploymentCacheManager.getInstance().getDeploymentCache(icId);
        if (deploymentCache == null)
        {
        	return null;
        }
        
        TableMappingInfo tableMappingInfo = deploymentCache.getTableMappingInfo(audienceLevel);
        String profileTableName = null;
        if (tableMappingInfo == null)
        {
        	// No deployed mapping: fall back to the configured profile table
            try
            {
                // getTable reports every failure by throwing rather than returning null, so all of
                // its failures are caught and logged here.
                profileTableName = getTable(audienceLevel);
            }
            catch (ProfileManagerException ex)
            {
                _logger.warn("Cannot find the profile table name for audience level "
                                + audienceLevel + " in configuration", ex);
            }                
        }
        else
        {
            profileTableName = tableMappingInfo.getProfileTableName();
        }
        return profileTableName;
    }
    
    /**
     * Get the configured profile table or raise exception if its value is not found for current audience level.
     * 
     * @param audienceLevel - the audience level in question
     * @return the configured profile table value
     * @throws ProfileManagerException - a exception if the given audienceLevel is not configured, or its defined profile table
     * value is not configured either.
     */
    private static String getTable(String audienceLevel) throws ProfileManagerException
    {
        // Read before the null check, so configuration must supply a profile bean even when the
        // requested level turns out to be missing.
        List<String> audienceLevels = ConfigurationManager.getInstance().getProfileBean().getAudienceLevels();
        boolean isAudienceLevelInvalid = true;
        // Null and empty levels get a different error code from a level that is simply not listed.
        if (audienceLevel == null || audienceLevel.length() == 0)
        {
            throw new ProfileManagerException(InteractErrorCode.AUDIENCE_LEVEL_NOT_PASSED_IN);
        }
        else
        {
            for (int x = 0; x < audienceLevels.size(); x++)
            {
                String _audienceLevel = audienceLevels.get(x);
                // Matching ignores case, so "Customer" passes when configuration lists "customer";
                // the caller's spelling is still used for the per-level lookup below.
                if (audienceLevel.equalsIgnoreCase(_audienceLevel))
                {
                    isAudienceLevelInvalid = false;
                    break;
                }
            }
        
            if (isAudienceLevelInvalid)
            {
                Serializable[] args = {audienceLevel};
                throw new ProfileManagerException(InteractErrorCode.AUDIENCE_LEVEL_NOT_CONFIGURED, args);
            }
            else
            {
                ProfileForAudienceBean config = ConfigurationManager.getInstance().getProfileForAudienceBean(audienceLevel);
                if (config == null)
                {
                    // Reached when the level is listed but has no per-level profile bean; unlike
                    // the other two errors, this one carries no level argument.
                    throw new ProfileManagerException(InteractErrorCode.AUDIENCE_LEVEL_NOT_CONFIGURED);
                }
                else
                {
                    String profileTable = config.getProfileTable();
                    // An empty table name counts as unconfigured, the same as null.
                    if (profileTable == null || profileTable.length() == 0)
                    {
                        Serializable[] args = {audienceLevel};
                        throw new ProfileManagerException(InteractErrorCode.PROFILE_TABLE_NOT_CONFIGURED, args);
                    }
                    return profileTable;
                }
            }
        }
    }
    
    /**
     * Load profile data from the data source(s) configured for the audience level of the provided
     * <code>IAudienceID</code> instance into the given session data.
     * 
     * @param dataCache - the session data to load into
     * @param audienceId - a valid IAudienceID instance
     * @throws SystemException - When the data sources for the given audience level cannot be obtained.
     * @throws AudienceIDNotFoundException - When called, but the given audience id cannot be found in any data source
     */
    public static void loadData(InteractSessionData dataCache, IAudienceID audienceId)
            throws SystemException
    {
        
        // The service set comes from the manager for this audience level, so every call through
        // this overload queries all services configured for that level.
        Set<ProfileDataServiceContainer> configeredDSs = InteractProfileDataServiceManager.getInstance(audienceId.getAudienceLevel()).getDataServices();
        loadData(configeredDSs, dataCache, audienceId);
    }
    
    /**
     * Load profile data from the given data sources into the given session data.
     * @param configeredDSs - the data sources to query
     * @param dataCache - the session data to load into
     * @param audienceId - a valid IAudienceID instance
     * @throws SystemException
     */
    public static void loadData(Set<ProfileDataServiceContainer> configeredDSs, InteractSessionData dataCache, IAudienceID audienceId)
            throws SystemException
    {        
    	String audienceLevel = audienceId.getAudienceLevel();
        
        // The ID was stored as a double, so for channel 12 the value prints as "12.0", parseDouble
        // gives 12.0 and the cast yields 12.
        long icId = (long) Double.parseDouble(dataCache.getValue("UACIInteractiveChannelID").toString());
        
        if (_logger.isDebugEnabled())
        	_logger.debug("loadData invoked for IC <" + icId + "> and audience <" + audienceId.toString() + ">");
        
        if (dataCache.getProfileTableName() == null)
        {
	        // A null result is stored as is, so the next call tries the resolution again.
	        String profileTableName = getProfileTable(audienceLevel, icId);
	        dataCache.setProfileTableName(profileTableName);
        }
        // Becomes true only when some service returns a non-null data tree; services that return
        // null or report the audience as missing leave it false.
        boolean profileLoaded = false;
        long startTS = 0;
        // Every service is asked, even after one has succeeded, so data from several sources is
        // merged into the same session.
        for (ProfileDataServiceContainer ds : configeredDSs)
        {
        	String dsName = ds.getDataSourceName();
        	
           	if (_logger.isDebugEnabled())
           	{
               	// Re-read from the session only for this debug message.
               	icId = (long) Double.parseDouble(dataCache.getValue("UACIInteractiveChannelID").toString());
            	_logger.debug("Profile data is being requested from data source <" + dsName + "> for IC <" + icId + "> and audience <" + audienceId.toString() + ">");
           	}
        	
        	ProfileDataServiceStats mbean = InteractProfileDataServiceManager.getMBean(dsName);
        	incrementLoadProfileDataInvocationTotalCount(mbean);
        	
        	// The duration recorded below covers only the service call; merging is timed
        	// separately.
        	startTS = System.currentTimeMillis();
            try
            {
                // Any exception other than AudienceNotFoundException, such as a SystemException,
                // leaves the loop and the method once the finally block has recorded the time, so
                // later services are not asked.
                ISessionDataRootNode dataList = ds.loadData(AudienceId.createAudienceId(audienceId), dataCache);
                
                long endTS = System.currentTimeMillis();
                increaseLoadProfileDataInvocationDuration(mbean, endTS - startTS);
                
	            incrementLoadProfileDataInvocationSuccessCount(mbean);

	            if (_logger.isDebugEnabled())
	            	_logger.debug("Profile data returned from data source <" + dsName + "> for IC <" + icId + "> and audience <" + audienceId.toString() + ">");
	            
                if (dataList != null)
                {
        			// startTS is reused for the merge, so when a merge runs, the finally block
        			// records the merge start rather than the start of the service call.
        			startTS = System.currentTimeMillis();
	                dataCache.addDataFromDataSource(ds, dataList);                
        			endTS = System.currentTimeMillis();
        			increaseMergeProfileDataInvocationDuration(mbean, endTS - startTS);

        			profileLoaded = true;
                }
            }
            catch (AudienceNotFoundException ex)
            {
            	// Counted per service and swallowed, so one service lacking the audience does not
            	// stop the others; the error is raised only after the loop, and only if no service
            	// supplied data.
            	incrementAudienceNotFoundCount(mbean);
            	
	           	if (_logger.isDebugEnabled())
	           		_logger.debug("Audience <" + audienceId.toString() + "> in data source <" + dsName + "> for IC <" + icId + ">");
                // ignore this one since we don't know if other data source has the data we want
            }
            finally
            {
            	setLastLoadProfileDataInvokeTime(mbean, startTS);
            }
        }
        
        // Also reached with an empty service set, since the loop then never runs.
        if (!profileLoaded)
        {
        	Serializable[] args = {audienceId.toString()};
        	throw new AudienceIDNotFoundException(InteractErrorCode.AUDIENCE_ID_NOT_FOUND_IN_PROFILE, args);
        }

        // clear out the old profile data when profile priority mode is configured
        ProfileForAudienceBean.SetAudienceMode mode = ConfigurationManager.getInstance().getProfileForAudienceBean(audienceId.getAudienceLevel()).getSetAudienceMode();
        // Runs only after a successful load; getProfileForAudienceBean must return a bean for this
        // level, because its result is dereferenced without a check.
        if (mode == ProfileForAudienceBean.SetAudienceMode.PROFILE_PRIORITY)
        	dataCache.cleanProfileData();        
    }
    
    /**
     * Asks each data service of the audience level that supports lazy loading for this audience
     * and session to load the named parameter. No result is collected here; each service writes
     * into dataCache itself, and an exception from one service ends the loop after its finally
     * block runs.
     */
    public static void doLazyLoading(InteractSessionData dataCache, IAudienceID audienceId, NodeName paramName) throws SystemException
    {
    	 Object icIdObj = dataCache.getValue("UACIInteractiveChannelID");
    	 // The channel ID is used only in trace messages, so a missing value is shown as "NA"
    	 // instead of being parsed.
    	 String icId = icIdObj == null ? "NA" : icIdObj.toString();
         if (_logger.isTraceEnabled())
             _logger.trace("doLazyLoading invoked for parameter <" + paramName + ">, IC <" + icId + "> and audience <" + audienceId.toString() + ">");

    	 Set<ProfileDataServiceContainer> configersDSs = InteractProfileDataServiceManager.getInstance(audienceId.getAudienceLevel()).getDataServices();
    	 long startTS = 0;
         for (ProfileDataServiceContainer ds : configersDSs)
         {
         	String dsName = ds.getDataSourceName();
         	         	
         	// Support is checked per audience and session, so a service may be skipped for one
         	// call and used for the next; the trace message also shows the service-wide flag.
         	if (!ds.isSupportLazyLoadingForAudience(audienceId, dataCache))
         	{
         		if (_logger.isTraceEnabled())
         			_logger.trace("Lazy data is being requested from data source <" + dsName + "> for parameter <" + paramName + ">, IC <" + icId + "> and audience <" + audienceId.toString() + ">, but lazy loading is not supported for this data source: " + Boolean.toString(ds.isSupportLazyLoading()));
	
         		continue;
         	}

            if (_logger.isTraceEnabled())
                _logger.trace("Lazy data is being requested from data source <" + dsName + "> for parameter <" + paramName + ">, IC <" + icId + "> and audience <" + audienceId.toString() + ">");
         	
         	// The cast requires lazy-loading services to register a ProfileDataServiceStatsEx
         	// bean; a null bean passes the cast and the helpers then ignore it.
         	ProfileDataServiceStatsEx mbean = (ProfileDataServiceStatsEx) InteractProfileDataServiceManager.getMBean(dsName);
         	incrementLoadDimDataInvocationTotalCount(mbean);
         	
         	startTS = System.currentTimeMillis();
             try
             {
                 ds.doLazyLoading(audienceId, dataCache, paramName); 
             	long endTS = System.currentTimeMillis();
             	increaseLoadLazyDataInvocationDuration(mbean, endTS - startTS);
             	
	             incrementLoadLazyDataInvocationSuccessCount(mbean);
             }
             finally
             {
            	 // Set even when the service call throws, so the last-invoke time always reflects
            	 // the latest attempt.
            	 setLastLazyLoadingInvokeTime(mbean, startTS);
             }
         }
    }
    
    ///////////////////////////
    // Null-safe MBean statistics helpers
    ///////////////////////////
    
    private static void incrementLoadProfileDataInvocationTotalCount(ProfileDataServiceStats mbean)
    {
    	// A null bean only means no statistics are updated for that service; the load itself goes
    	// on unaffected.
    	if (mbean == null)
    		return;
    	
    	mbean.incrementLoadProfileDataInvocationTotalCount();
    }
    
    private static void incrementLoadProfileDataInvocationSuccessCount(ProfileDataServiceStats mbean)
    {
    	if (mbean == null)
    		return;

    	mbean.incrementLoadProfileDataInvocationSuccessCount();
    }    
    
    private static void incrementAudienceNotFoundCount(ProfileDataServiceStats mbean)
    {
    	if (mbean == null)
    		return;
    	
    	mbean.incrementAudienceNotFoundCount();
    }
    
    private static void increaseLoadProfileDataInvocationDuration(ProfileDataServiceStats mbean, long delta)
    {
    	if (mbean == null)
    		return;
    	
    	mbean.increaseLoadProfileDataInvocationDuration(delta);
    }
    
    private static void increaseMergeProfileDataInvocationDuration(ProfileDataServiceStats mbean, long delta)
    {
    	if (mbean == null)
    		return;

    	mbean.increaseMergeProfileDataInvocationDuration(delta);
    }
    
    private static void setLastLoadProfileDataInvokeTime(ProfileDataServiceStats mbean, long ts)
    {
    	if (mbean == null)
    		return;

    	mbean.setLastLoadProfileDataInvokeTime(ts);
    }
 
    private static void incrementLoadDimDataInvocationTotalCount(ProfileDataServiceStatsEx mbean)
    {
    	if (mbean == null)
    		return;

    	// The lazy-load total on the extended bean is the counter updated here, despite the
    	// helper's name.
    	mbean.incrementLazyLoadInvocationTotalCount();
    }
    
    private static void incrementLoadLazyDataInvocationSuccessCount(ProfileDataServiceStatsEx mbean)
    {
    	if (mbean == null)
    		return;

    	mbean.incrementLazyLoadInvocationSuccessCount();
    }

    private static void increaseLoadLazyDataInvocationDuration(ProfileDataServiceStatsEx mbean, long delta)
    {
    	if (mbean == null)
    		return;

    	mbean.increaseLazyLoadInvocationDuration(delta);
    }

    private static void increaseMergeLazyDataInvocationDuration(ProfileDataServiceStatsEx mbean, long delta)
    {
    	if (mbean == null)
    		return;

    	mbean.increaseMergeLazyLoadInvocationDuration(delta);
    }
 
    private static void setLastLazyLoadingInvokeTime(ProfileDataServiceStatsEx mbean, long ts)
    {
    	if (mbean == null)
    		return;

    	mbean.setLastLazyLoadInvokeTime(ts);
    }
}
