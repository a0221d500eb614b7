package com.pridaria.interact.runtime;

import com.unica.afc.utils.StringUtil;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableMappingInfo;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.configuration.ConfigChangeArea;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.DynamicConfigChangeListener;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean;
import com.pridaria.interact.exceptions.AudienceIDNotFoundException;
import com.pridaria.interact.exceptions.ProfileManagerException;
import com.pridaria.interact.flowchart.dataaccess.BaseTableContents;
import com.pridaria.interact.flowchart.dataaccess.CachedRuntimeDBAccess;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.session.AudienceId;
import com.pridaria.interact.session.profiledataservice.InteractProfileDataServiceManager;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Profile Manager reads profile records from the profile table configured
 * for an audience level, and reinitializes the profile configuration on change.
 * This is a singleton class.
 */
public class ProfileManager implements DynamicConfigChangeListener
{
	/**
	 * Guards reinitConfigurationChanges so that a reinit arriving while another runs is dropped,
	 * not queued. It is static, so it is shared by every caller of the singleton.
	 */
	private static AtomicBoolean reinitMod = new AtomicBoolean(false);
	
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and always returns
	 * this same instance.
	 */
	private static ProfileManager _manager = new ProfileManager();
	private static InteractLogger _logger = InteractLogger.getLogger(ProfileManager.class);

	/**
	 * Constructor for ProfileManager. 
	 */
	private ProfileManager()
	{
	
	}

	public static ProfileManager getInstance()
	{
		return _manager;
	}

	/**
	 * Reads the JNDI name of the production user data source on every call, so a configuration
	 * change is picked up without a restart.
	 */
	private String getJndiString() throws ProfileManagerException
	{
		String jndi = ConfigurationManager.getInstance().getRuntimeBean().getProdUserDataSource().getJndiName();

		// A null or empty JNDI name is rejected here, before any table lookup or connection
		// attempt is made.
		if(jndi==null || jndi.length()==0)
		{
			throw new ProfileManagerException(InteractErrorCode.PROFILE_JNDI_NOT_CONFIGURED);
		}
		return jndi;
	}

	/**
	 * Get the profile table configured for the given audience level.
	 * @param audienceLevel the audience level
	 * @return the table
	 * @throws ProfileManagerException
	 */
	public String getTable(String audienceLevel) throws ProfileManagerException
	{
		_logger.debug("Calling ProfileManager.setAudience:"+audienceLevel);
		
		List<String> configuredLevels = ConfigurationManager.getInstance().getProfileBean().getAudienceLevels();

		// A null or empty level throws at once. Otherwise found starts false and is set to true
		// only by a case-insensitive match in the configured list.
		boolean found = true;
		if (audienceLevel !=null && audienceLevel.length()!=0)
			found = false;
		else
			throw new ProfileManagerException(InteractErrorCode.AUDIENCE_LEVEL_NOT_PASSED_IN);

		for(int x=0; x<configuredLevels.size(); x++)
		{
			String s = configuredLevels.get(x);
			if(audienceLevel.equalsIgnoreCase(s))
			{
				found = true;
				break;
			}
		}


		if (!found)
		{
			Serializable[] args = {audienceLevel};
			throw new ProfileManagerException(InteractErrorCode.AUDIENCE_LEVEL_NOT_CONFIGURED, args);
		}

		// The level is looked up with the caller's casing, which can differ from the configured
		// entry that matched above. A missing bean is reported as not configured, without the
		// level as an argument.
		ProfileForAudienceBean config = ConfigurationManager.getInstance().getProfileForAudienceBean(audienceLevel);

		if(config == null)
		{
			throw new ProfileManagerException(InteractErrorCode.AUDIENCE_LEVEL_NOT_CONFIGURED);
		}

		// A level can be configured yet have no profile table. That case throws here, while
		// isProfileLoadEnabled(String) returns false for it instead.
		String profileTable = config.getProfileTable();
		if(profileTable == null || profileTable.length() == 0)
		{
			Serializable[] args = {audienceLevel};
			throw new ProfileManagerException(InteractErrorCode.PROFILE_TABLE_NOT_CONFIGURED, args);
		}
		
		_logger.debug("profileTable:"+profileTable);


		return profileTable;

	}

	
	/**
	 * This will return the record values from the profile table for the audience id passed in.
	 * @param audienceId the audience id whose profile record is read
	 * @return the first matching record, keyed by upper-case column name
	 * @throws ProfileManagerException
	 */
	public Map<String, Object> getProfileRecord(AudienceId audienceId) throws ProfileManagerException
	{
		_logger.debug("calling ProfileManager.getProfileRecord:"+audienceId.toString());

		// The JNDI name is checked first, so a missing data source is reported before any audience
		// level problem.
		String jndi = getJndiString();
		String table = getTable(audienceId.getAudienceLevel());

		QueryUtil.SqlTemplate template = QueryUtil.buildSqlTemplate(table, audienceId);

		List<Map<String, Object>> list = null;
		
		try
		{
			// Upper-cases the column names and closes the connection after the query, so the
			// returned map is keyed by upper-case names.
			list = QueryUtil.executeQuery(jndi, template, true, true);
		}
		catch(SystemException se)
		{
			// Keeps the code, arguments and cause of the SystemException, so callers see the same
			// error under ProfileManagerException.
			throw new ProfileManagerException(se.getErrorCodeWithBundle(), se.getSerializableArguments(), se, se.getMessage());
		}

		// No row is reported with the dedicated AudienceIDNotFoundException, so callers can tell a
		// missing id apart from a configuration or SQL failure.
		if(list == null || list.size() == 0)
		{
			Serializable[] args = {audienceId.toString()};
			throw new AudienceIDNotFoundException(InteractErrorCode.AUDIENCE_ID_NOT_FOUND_IN_PROFILE, args);
		}

		// Several rows only log a warning. The first row is returned, and the database decides
		// which row comes first.
		if(list.size() > 1)
		{
			_logger.warn("Profile record return more than one row for:" + table + ":" + audienceId);
		}

		return list.get(0);

	}

	
	/**
	 * Global switch only. The per-level overload below also requires a profile table for the
	 * level.
	 */
	public static boolean isProfileLoadEnabled()
	{
		return (ConfigurationManager.getInstance().getProfileBean()).getEnableProfileLookup();
	}
	
	/**
	 * Use this utility method to determine whether the "profile loading"
	 * feature is enabled for an audience level.
	 * <p>
	 * If profile load is enabled, but some audience level configurations do not have associated
	 * profile tables, then profile loading will not occur for cases when the audience id
	 * is from an audience level without an associated profile table.
	 * 
	 * @param audienceLevel the audience level
	 * @return true if profile load is enabled and this audience level has associated profile table
	 */
	public static boolean isProfileLoadEnabled(String audienceLevel) {
		
		// first make sure the profile load feature is enabled
		if (!isProfileLoadEnabled()) {
			return false;
		}
		
		// look up the table name configured for this audience level, if
		// blank, then we don't need to do a profile load
		ProfileForAudienceBean configBean = ConfigurationManager.getInstance().getProfileForAudienceBean(audienceLevel);
		if (configBean == null) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("No profile settings for audience:" + audienceLevel);
			}
			return false;
		}
		
		String tableName = configBean.getProfileTable();
		// Blank here means null, empty or whitespace, going by the name. getTable only rejects
		// null or empty names.
		if (StringUtil.isBlank(tableName)) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Legacy profileload feature is disabled for this audience level since the table name is blank:" + audienceLevel);
			}
			return false;
		}
		
		// if we made it this far, then the profile load is enabled
		// for this audience level, return true
		if (_logger.isDebugEnabled()) {
			_logger.debug("Legacy profileload feature is enabled for this audiencelevel:" + audienceLevel + " and the table is:" + tableName);
		}
		return true;
	}
	
	
	/**
	 * Each call builds a new CachedRuntimeDBAccess from the given mapping. SystemException from it
	 * propagates unchanged.
	 */
	public BaseTableContents initializeProfileHierarchy(AudienceId audienceId, TableMappingInfo tableMappingInfo)
			throws SystemException
	{
		CachedRuntimeDBAccess runtimeDBAccess = CachedRuntimeDBAccess.createCachedRuntimeDBAccess(tableMappingInfo,true);
		BaseTableContents result = runtimeDBAccess.initializeProfileHierarchy(audienceId);
		
		return result;
		
	}

	/** 
	 * This is the implementation for Profile reinit.
	 * Returns false if nothing could be done because another reinit is running,
	 * or if the reinit failed.
	 */
	@Override
	public boolean reinitConfigurationChanges(EnumSet<ConfigChangeArea> configurationChangeAreas) {
		boolean result = false;
		try {
            		// A null or empty set does nothing, yet still returns true. The get and set
            		// below are two separate steps, so two threads that both read false can both
            		// run a reinit.
            		if (configurationChangeAreas != null && !configurationChangeAreas.isEmpty() && !reinitMod.get()) {
            			// we do not want to pile up the reinits so if someone else is already reinitializing
            			// we will do nothing
            			reinitMod.set(true);
                		
            			// Determine what to re-initialize
            			for (ConfigChangeArea configurationChangeArea : configurationChangeAreas) {               				
    					// PROFILE_ALL_LEVEL_CONFIG runs the profile level reinit and then the
    					// audience level reinit. Any other area is ignored.
    					switch(configurationChangeArea) {
                            case PROFILE_LEVEL_CONFIG:
                            		reinitProfileLevelConfig();
                                    break;
                            case AUDIENCE_LEVEL_CONFIG:
                            		reinitProfileAudienceLevelConfig();
                            		break;
                            case PROFILE_CUSTOMER_DATASERVICES:
                            		reinitProfileCustomerDataSourceConfig();
                            		break;
                            case PROFILE_CUSTOMER_OFFERBYRAWSQL:
                            		reinitProfileCustomerOfferRawSQLConfig();
                            		break;
                            case PROFILE_ALL_LEVEL_CONFIG:
                            		reinitProfileLevelConfig();
                            		reinitProfileAudienceLevelConfig();
                            		break;
                            default:
                            		break;
                        }
                       }
            			// we processed everything we could process --- so the reinitMod should be off
                		reinitMod.set(false);
            		}
            		// result becomes true only when no exception was thrown, including when the
            		// reinit was skipped because another one was running.
            		result = true;
            } catch (Exception exp) {
            		// the exception is not leaking out, so release the flag here
            		reinitMod.set(false);
            		_logger.error("Reinit Configuration of Profile catch exception: " + exp.getMessage());
            		// A failure in one area stops the loop, so later areas in the set are not
            		// reinitialized. The finally block still clears the flag.
            		return result;
		} finally {
			// make sure the flag is released whatever happened above
			reinitMod.set(false);
		}
        return result;
	}
	
	
	/**
	 * Reinitializes the profile level config through the servlet context.
	 */
	public void reinitProfileLevelConfig(){
		_logger.info("Interact reinitializing profile level config...");
	
		InteractServletContext.getInstance().reinitProfileLevelConfig();
		
		_logger.info("Interact reinitializing profile level config completed...");
		
	}
	
	   
	/**
	 * Reinitializes the profile data services and the offer by raw SQL config
	 * for an audience level change.
	 */
	public void reinitProfileAudienceLevelConfig(){
	    try {
		_logger.info("Interact reinitializing profile audience level config...");
	    	// Data services are reinitialized before the raw SQL offer config. If the first step
	    	// fails, the second one does not run.
	    	InteractProfileDataServiceManager.reinitialize();
	    	DeploymentCacheManager.reinitProfileConfigOfferByRawSQL();
	    	_logger.info("Interact reinitializing profile audience level config completed...");
	    } catch (Exception e) {
	    	_logger.error("Error reinitializing profile audience level config ", e);
	    	// Failures are logged and rethrown as an unchecked SystemException, which
	    	// reinitConfigurationChanges catches and turns into false.
	    	throw new com.unica.campaign.core.exceptions.SystemException("Error reinitializing profile audience level config ", e);
	    }
	}
	   
	/**
	 * Reinitializes the profile data services for the customer data source.
	 */
	public void reinitProfileCustomerDataSourceConfig(){
		try {
			_logger.info("Interact reinitializing profile customer datasource config...");
			InteractProfileDataServiceManager.reinitialize();
			_logger.info("Interact reinitializing profile customer datasource config completed...");
		} catch (Exception e) {
			_logger.error("Error reinitializing profile customer datasource config ", e);
			throw new com.unica.campaign.core.exceptions.SystemException("Error reinitializing profile customer datasource config ", e);
		}
	}

    /**
     * Same log, wrap and rethrow rule as the other reinit methods, but it touches only the raw SQL
     * offer config.
     */
    public void reinitProfileCustomerOfferRawSQLConfig() {
		try {
			_logger.info("Interact reinitializing profile Offer raw sql config...");
			DeploymentCacheManager.reinitProfileConfigOfferByRawSQL();
			_logger.info("Interact reinitializing profile Offer raw sql config completed...");
		} catch (Exception e) {
			_logger.error("Error reinitializing profile Offer raw sql config ", e);
			throw new com.unica.campaign.core.exceptions.SystemException("Error reinitializing profile Offer raw sql config ", e);
		}
	}    
}
