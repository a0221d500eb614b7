package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.BooleanValue;
import com.unica.campaign.core.configuration.ConfigBean;
import com.unica.campaign.core.configuration.ConfigBeanSource;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.IntValue;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.configuration.StringValue;
import com.unica.campaign.core.configuration.validation.GreaterThanZeroIntValidator;
import com.unica.campaign.core.configuration.validation.NotLessThanIntValidator;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;
import com.pridaria.interact.configuration.ConfigChangeArea;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.services.ServicesManager;
import com.pridaria.interact.services.contact.ContactStatusCodeAction;
import com.pridaria.interact.services.response.ResponseTypeCodeAction;
import com.pridaria.interact.session.InteractSession;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * This is the Services config bean.
 */
public class ServicesBean implements ConfigBean {
	// Initialize the Interact specific InteractLogger
	private static InteractLogger _logger = InteractLogger.getLogger(ServicesBean.class);
	private String externalLoaderWorkDirectory;
	private String runtimeInstanceName;
	private boolean saveLoaderFiles;
	private BooleanValue enableDefaultedStatsLog;
	private BooleanValue enableEventActivityStatsLog;
	private BooleanValue enableUserEventActivityLog;
	private BooleanValue persistUnknownUserStates;
	private BooleanValue mergeUnknowUserInSessionStates;
	private IntValue patternStateLoadingThreads;
	private BooleanValue enableEligibleOppStatsLog;
	private BooleanValue enableContactHistLog;
	private BooleanValue enableResponseHistLog;
	private BooleanValue enableXSessionResponseHandlingLog;
	private BooleanValue enableCustomLoggerLog;
	private StringValue treatmentStoreType;
	private IntValue daysBackForXSessContact;
	/**
	 * Filled from the treatment store parameter nodes during initialize; the getter hands out a
	 * read-only view, so outside code cannot add or change entries.
	 */
	private Map<String, String> treatmentStoreParameters = new HashMap<String, String>();
	private StringValue contactHistCacheType;
	private StringValue responseHistCacheType;
	private ServicesManager.ActionOnOrphanedResponse actionOnOrphanedResponse;
	private InteractSession.OfferSuppressionBehavior suppressionActionOnResponse;
	/**
	 * Keys compare without regard to case, so a code configured as "ACC" is found by a lookup of
	 * "acc"; when two configured entries differ only in case, the later one replaces the earlier.
	 */
	Map<String, ResponseTypeCodeAction> responseTypeMap = new TreeMap<String, ResponseTypeCodeAction>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Same case-insensitive keying as the response type map, so contact status codes match
	 * regardless of the case they arrive in.
	 */
	Map<String, ContactStatusCodeAction> contactStatusMap = new TreeMap<String, ContactStatusCodeAction>(String.CASE_INSENSITIVE_ORDER);
	private ThreadPoolConfig statsThreadPoolCfg = new ThreadPoolConfigImpl();
	private ThreadPoolConfig histThreadPoolCfg = new ThreadPoolConfigImpl();
	private ThreadPoolConfig flushCacheThreadPoolCfg = new ThreadPoolConfigImpl();
	/**
	 * Stays null unless the events thread management node exists; callers of the getter must
	 * handle null.
	 */
	private ThreadPoolConfig eventHandlingThreadPoolCfg = null;
	private LogCacheConfig contactHistCacheCfg = new LogCacheConfigImpl();
	private LogCacheConfig contactHistFileCfg = new LogCacheConfigImpl();
	private LogCacheConfig defaultedStatsCacheCfg = new LogCacheConfigImpl();
	private LogCacheConfig eligOpsStatsCacheCfg = new LogCacheConfigImpl();
	private LogCacheConfig eventActivityCacheCfg = new LogCacheConfigImpl();
	private LogCacheConfig userEventActivityCacheCfg = new LogCacheConfigImpl();
	private LogCacheConfig responseHistCacheCfg = new LogCacheConfigImpl();
	private LogCacheConfig responseHistFileCfg = new LogCacheConfigImpl();
	private LogCacheConfig xSessionResponseHandlingCacheCfg = new LogCacheConfigImpl();
	private LogCacheConfig customLoggerCacheCfg = new LogCacheConfigImpl();
	private IntValue _purgeOrphanResponseThresholdInMinutes;
	private IntValue _xsessionProcessIntervalInSecs;
	private BooleanValue _xsessionOneResponseRecord;
	private List<String> _xSessionResponseAudienceLevels;

	/**
	 * Returns beans on which this bean depends.
	 * 
	 * @return This bean has no dependencies, so returns an empty list.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public List getDependencies() {
		return Collections.EMPTY_LIST;
	}

	/**
	 * Returns the property path under which we'll enumerate other beans to
	 * retrieve.
	 * 
	 * @return This bean does not enumerate other beans, so null is returned.
	 */
	@Override
	public String getSubkeyEnumerationPath() {
		return null;
	}

	/**
	 * Reads the properties this bean tracks from the configuration.
	 */
	@Override
	public void initialize(String subKey, String partitionName,
			ConfigReader reader, ConfigBeanSource otherBeanSource, ConfigErrors errors)
			throws ConfigurationException, EnvironmentException {
		
		// A blank or missing staging directory is replaced below by a relative default, so this
		// field is never blank after initialize.
		externalLoaderWorkDirectory = reader
			.getStringValue(new PropertyPath(
				"services|externalLoaderStagingDirectory"),
				partitionName, null, errors).getValue();
		if(StringUtils.isBlank(externalLoaderWorkDirectory)) {
			_logger.info("services|externalLoaderStagingDirectory is not configured, using default: loaderStagingData");
			externalLoaderWorkDirectory = "loaderStagingData";
		}
		// Read from a JVM system property rather than the configuration, so every partition in one
		// JVM shares the same instance name.
		String intanceName = System.getProperty("interact.runtime.instance.name");
		if (StringUtils.isBlank(intanceName)) {
			runtimeInstanceName = "DefaultInteractRuntimeInstance";
		} else {
			runtimeInstanceName = intanceName;
		}
		// Boolean.valueOf yields true only for "true" in any case; an absent property or any other
		// text yields false.
		saveLoaderFiles = Boolean.valueOf(System.getProperty("interact.services.loader.saveLoaderFiles"));
		enableDefaultedStatsLog = reader
			.getBooleanValue(new PropertyPath(
				"services|defaultedStats|enableLog"),
				partitionName, errors);
		enableEventActivityStatsLog = reader
			.getBooleanValue(new PropertyPath(
				"services|eventActivity|enableLog"),
				partitionName, errors);
		enableUserEventActivityLog = reader
			.getBooleanValue(new PropertyPath(
				"services|eventPattern|enableUserEventLog"),
				partitionName, errors);
		persistUnknownUserStates = reader
				.getBooleanValue(new PropertyPath(
						"services|eventPattern|persistUnknownUserStates"),
						partitionName, errors);
		mergeUnknowUserInSessionStates = reader
				.getBooleanValue(new PropertyPath(
						"services|eventPattern|mergeUnknowUserInSessionStates"),
						partitionName, errors);
		// Defaults to 0, and the validator rejects negatives, so the stored count is zero or more.
		patternStateLoadingThreads = reader
				.getIntValue(new PropertyPath(
						"services|eventPattern|patternStateLoadingThreads"),
						partitionName, 0, new NotLessThanIntValidator(0), errors);
		enableEligibleOppStatsLog = reader
			.getBooleanValue(new PropertyPath(
				"services|eligOpsStats|enableLog"),
				partitionName, errors);
		enableContactHistLog = reader
			.getBooleanValue(new PropertyPath(
				"services|contactHist|enableLog"),
				partitionName, errors);
		treatmentStoreType= reader
				.getDropdownValue(
					new PropertyPath("services|contactHist|treatmentStore|storeType"), 
					partitionName, errors);
		// No default value is supplied here, so what the getter returns for an absent property
		// depends on the reader.
		daysBackForXSessContact = reader
				.getIntValue(
						new PropertyPath("services|contactHist|treatmentStore|daysBackForXSessContact"), 
					partitionName, null, errors);
		// The space in "Parameter Data" is part of the configured node name and must match it
		// exactly.
		String parmNode = "services|contactHist|treatmentStore|Parameter Data";
		List<String> parameterNames = reader.getBeanKeys(partitionName, new PropertyPath(parmNode));
		// Each child key becomes a parameter name; if two keys repeat, the later value replaces
		// the earlier one, and a missing value is stored as null.
		for (int x = 0; x < parameterNames.size(); x++) {
			String parmName = parameterNames.get(x);
			StringValue parmValue = reader.getStringValue(new PropertyPath(parmNode+ "|" + parmName + "|value"),
					partitionName, null, errors);
			treatmentStoreParameters.put(parmName, parmValue.getValue());
		}
		contactHistCacheType = reader
				.getDropdownValue(new PropertyPath(
						"services|contactHist|cacheType"), partitionName, errors);
		responseHistCacheType = reader
				.getDropdownValue(new PropertyPath(
						"services|responseHist|cacheType"), partitionName, errors);
		enableResponseHistLog = reader
				.getBooleanValue(new PropertyPath(
						"services|responseHist|enableLog"),
						partitionName, errors);
		// valueOf throws IllegalArgumentException if the configured text is not an exact enum
		// constant name; Warning is used only when nothing is configured.
		actionOnOrphanedResponse = ServicesManager.ActionOnOrphanedResponse.valueOf(reader
				.getDropdownValue(
						new PropertyPath(
								"services|responseHist|actionOnOrphan"),
						partitionName, 
						ServicesManager.ActionOnOrphanedResponse.Warning.name(), 
						errors).getValue());
		// Same rule as above: the dropdown text must spell an enum constant exactly, and
		// SuppressionTillAudienceChange applies only when the property is absent.
		suppressionActionOnResponse = InteractSession.OfferSuppressionBehavior.valueOf(reader
				.getDropdownValue(
						new PropertyPath(
								"services|responseHist|suppressionActionOnResponse"),
						partitionName, 
						InteractSession.OfferSuppressionBehavior.SuppressionTillAudienceChange.name(), 
						errors).getValue());
		
		//overwriting custom contact status 
		if(reader.hasElement(new PropertyPath(
				"services|contactHist|contactStatusCodes"), partitionName)) {
			// The variable name says response types, but it holds the keys of the contact status
			// code entries.
			List<String> responseTypeConfigs = reader.getBeanKeys(partitionName, new PropertyPath(
					"services|contactHist|contactStatusCodes"));
			for (String respType : responseTypeConfigs) {
				// Entries with a blank code are skipped, so an incomplete entry in the
				// configuration adds nothing to the map.
				String code = reader.getStringValue(new PropertyPath("services|contactHist|contactStatusCodes|" + respType + "|code"), partitionName, "", null, errors).getValue();
				if(StringUtils.isBlank(code)) {
					continue;
				}
				// An absent action means None; text that names no constant makes valueOf throw and
				// stops initialization.
				ContactStatusCodeAction type = ContactStatusCodeAction.valueOf(reader.getDropdownValue(new PropertyPath("services|contactHist|contactStatusCodes|" + respType + "|action"), partitionName, ContactStatusCodeAction.None.name(),errors).getValue());
				contactStatusMap.put(code, type);	
				if(_logger.isDebugEnabled()) {
					_logger.debug("Overwrite custom contact status: " + code + "=" + type.name());
				}
			}
		} 
		
		//overwriting custom responseTypes
		if(reader.hasElement(new PropertyPath(
				"services|responseHist|responseTypeCodes"), partitionName)) {
			// Same handling as the contact status codes: blank codes are skipped, and each later
			// code replaces an earlier one that matches without regard to case.
			List<String> responseTypeConfigs = reader.getBeanKeys(partitionName, new PropertyPath(
					"services|responseHist|responseTypeCodes"));
			for (String respType : responseTypeConfigs) {
				String code = reader.getStringValue(new PropertyPath("services|responseHist|responseTypeCodes|" + respType + "|code"), partitionName, "", null, errors).getValue();
				if(StringUtils.isBlank(code)) {
					continue;
				}
				// An action that names no ResponseTypeCodeAction constant makes valueOf throw
				// IllegalArgumentException.
				ResponseTypeCodeAction type = ResponseTypeCodeAction.valueOf(reader.getDropdownValue(new PropertyPath("services|responseHist|responseTypeCodes|" + respType + "|action"), partitionName, ResponseTypeCodeAction.None.name(),errors).getValue());
				responseTypeMap.put(code, type);	
				if(_logger.isDebugEnabled()) {
					_logger.debug("Overwrite custom response type: " + code + "=" + type.name());
				}
			}
		} 
		
		enableXSessionResponseHandlingLog = reader.getBooleanValue(new PropertyPath(
			"services|crossSessionResponse|enableLog"), partitionName, errors);
		enableCustomLoggerLog = reader.getBooleanValue(new PropertyPath(
				"services|customLogger|enableLog"), partitionName, errors);
		
		// The three pools below always exist, since their objects are built at field declaration;
		// only the event pool is optional.
		statsThreadPoolCfg.initialize("services|threadManagement|allOtherServices", partitionName, reader,errors);
		histThreadPoolCfg.initialize("services|threadManagement|contactAndResponseHist", partitionName, reader, errors);
		flushCacheThreadPoolCfg.initialize("services|threadManagement|flushCacheToDB", partitionName, reader, errors);
		
		// the event handling pool exists only when it is configured
		if (reader.hasElement(new PropertyPath("services|threadManagement|events"), partitionName)) {
			// Built here and nowhere else, so a partition without the events node leaves the
			// getter returning null.
			eventHandlingThreadPoolCfg= new ThreadPoolConfigImpl();
			eventHandlingThreadPoolCfg.initialize("services|threadManagement|events", partitionName, reader, errors);
		}
		
		contactHistCacheCfg.initialize("services|contactHist|cache", partitionName, reader, errors);
		contactHistFileCfg.initialize("services|contactHist|fileCache", partitionName, reader, errors);
		defaultedStatsCacheCfg.initialize("services|defaultedStats|cache", partitionName, reader, errors);
		eligOpsStatsCacheCfg.initialize("services|eligOpsStats|cache", partitionName, reader, errors);
		eventActivityCacheCfg.initialize("services|eventActivity|cache", partitionName, reader, errors);
		userEventActivityCacheCfg.initialize("services|eventPattern|userEventCache", partitionName, reader, errors);
		responseHistCacheCfg.initialize("services|responseHist|cache", partitionName, reader, errors);
		responseHistFileCfg.initialize("services|responseHist|fileCache", partitionName, reader, errors);
		xSessionResponseHandlingCacheCfg.initialize("services|crossSessionResponse|cache", partitionName, reader, errors);
		customLoggerCacheCfg.initialize("services|customLogger|cache", partitionName, reader, errors);
		
		// The names of the child nodes under OverridePerAudience are taken as the list of audience
		// levels.
		_xSessionResponseAudienceLevels = reader.getBeanKeys(partitionName, new PropertyPath(
				"services|crossSessionResponse|OverridePerAudience"));

		// The validator rejects zero and negatives, so a valid threshold is at least one minute.
		_purgeOrphanResponseThresholdInMinutes = reader.getIntValue(new PropertyPath(
						"services|crossSessionResponse|purgeOrphanResponseThresholdInMinutes"), 
						partitionName, new GreaterThanZeroIntValidator(), errors);

		// Also validated as greater than zero, so the processing interval is at least one second.
		_xsessionProcessIntervalInSecs = reader.getIntValue(new PropertyPath(
						"services|crossSessionResponse|xsessionProcessIntervalInSecs"), 
						partitionName, new GreaterThanZeroIntValidator(), errors);
		
		// Defaults to false when the property is not configured.
		_xsessionOneResponseRecord = reader.getBooleanValue(new PropertyPath(
					"services|crossSessionResponse|generateOnlyOneResponseRecord"), 
					partitionName, false, errors);
	}

	/**
	 * Returns whether a bean is under a partition.
	 * 
	 * @return False. This bean is not under a partition.
	 */
	@Override
	public boolean isUnderPartition() {
		return false;
	}

	/**
	 * Get the base directory for the loader engine's working files.
	 * @return
	 */
	public String getExternalLoaderWorkDirectory() {
		return externalLoaderWorkDirectory;
	}
	
	/**
	 * The name of the interact runtime, which can be specified by the system property "interact.runtime.instance.name". 
	 * Otherwise, "DefaultInteractRuntimeInstance" is the default name.
	 * @return the name of the runtime
	 */
	public String getRuntimeInstanceName() {
		return runtimeInstanceName;
	}
	
	/**
	 * Whether to save loader files.
	 * Configured through system property key "interact.services.loader.saveLoaderFiles"
	 * @return
	 */
	public boolean isSaveLoaderFiles() {
		return saveLoaderFiles;
	}

	/**
	 * Whether we should log defaulted stats.
	 * 
	 * @return True if logging should be enabled
	 */
	public boolean getEnableDefaultedStatsLog() {
		return enableDefaultedStatsLog.getValue();
	}
	
	/**
	 * Whether we should log event activity stats.
	 * 
	 * @return True if logging should be enabled
	 */
	public boolean getEnableEventActivityStatsLog() {
		return enableEventActivityStatsLog.getValue();
	}
	
	/**
	 * Whether we should log user event activity.
	 * 
	 * @return True if logging should be enabled
	 */
	public boolean getEnableUserEventActivityLog() {
		return enableUserEventActivityLog.getValue();
	}
	
	/**
	 * Whether we should persist user pattern state for new users 
	 * 
	 * @return True if the states should be persisted
	 */
	public boolean getPersistUnknownUserStates() {
		return persistUnknownUserStates.getValue();
	}
	
	/**
	 * Whether we should merge unknown user state to user persistent states
	 * 
	 * @return True if the states should be merged
	 */
	public boolean getMergeUnknowUserInSessionStates() {
		return mergeUnknowUserInSessionStates.getValue();
	}	
	
	/**
	 * Whether we should log eligible opportunity stats.
	 * 
	 * @return True if logging should be enabled
	 */
	public boolean getEnableEligibleOppStatsLog() {
		return enableEligibleOppStatsLog.getValue();
	}

	/**
	 * Whether we should log contact history.
	 * 
	 * @return True if logging should be enabled
	 */
	public boolean getEnableContactHistLog()
	{
		return enableContactHistLog.getValue();
	}
	
	/**
	 * The type of contact history cacher to use. 
	 * @return the configured cache type
	 */
	public String getContactHistCacheType()
	{
		return contactHistCacheType.getValue();
	}
	
	/**
	 * The type of response history cacher to use. 
	 * @return the configured cache type
	 */
	public String getResponseHistCacheType()
	{
		return responseHistCacheType.getValue();
	}
	
	/**
	 * Whether we should log (acceptance and rejection) response history. 
	 * 
	 * @return True if logging should be enabled
	 */
	public boolean getEnableResponseHistLog()
	{
		return enableResponseHistLog.getValue();
	}
	
	/**
	 * Whether we should log cross-session responses.
	 * 
	 * @return True if logging should be enabled.
	 */
	public boolean getEnableXSessionResponseHandlingLog() {
		return enableXSessionResponseHandlingLog.getValue();
	}

	/**
	 * Gets the thread pool configuration for the "all other services" group,
	 * which this bean manages.
	 * 
	 * @return The thread pool configuration.
	 */
	public ThreadPoolConfig getStatsThreadPoolCfg() {
		return statsThreadPoolCfg;
	}

	/**
	 * Gets the thread pool configuration for the "history operations"
	 * group, which this bean manages.
	 * 
	 * @return The thread pool configuration.
	 */
	public ThreadPoolConfig getHistThreadPoolCfg() {
		return histThreadPoolCfg;
	}

	/**
	 * Gets the thread pool configuration for the "flush cache to DB" group
	 * that this bean manages.
	 * 
	 * @return The thread pool configuration for the flush cache to DB service.
	 */
	public ThreadPoolConfig getFlushCacheThreadPoolCfg() {
		return flushCacheThreadPoolCfg;
	}
	
	/**
	 * Gets the thread pool configuration for event handling
	 * @return null if it 's not configured.
	 */
	public ThreadPoolConfig getEventHandlingThreadPoolCfg() {
		return eventHandlingThreadPoolCfg ;
	}

	/**
	 * Gets the cache config for the contact history service, which this bean
	 * manages.
	 * 
	 * @return The cache config.
	 */
	public LogCacheConfig getContactHistCacheCfg() {
		return contactHistCacheCfg;
	}

	/**
	 * Gets the file config for the contact history service, which this bean
	 * manages.
	 * 
	 * @return The file cache config for the contact history service.
	 */
	public LogCacheConfig getContactHistFileCfg() {
		return contactHistFileCfg;
	}
	
	/**
	 * Get the defaulted stats cache config.
	 * 
	 * @return the defaulted stats cache config
	 */
	public LogCacheConfig getDefaultedStatsCacheCfg() {
		return defaultedStatsCacheCfg;
	}
	
	/**
	 * get the event activity cache config
	 * 
	 * @return the event activity cache config
	 */
	public LogCacheConfig getEventActivityCacheCfg() {
		return eventActivityCacheCfg;
	}
	
	/**
	 * Get user event activity cache config.
	 * @return user event activity cache config.
	 */
	public LogCacheConfig getUserEventActivityCacheCfg() {
		return userEventActivityCacheCfg;
	}

	/**
	 * get the eligible opportunity stats cache config
	 * 
	 * @return
	 */
	public LogCacheConfig getEligOpsStatsCacheCfg() {
		return eligOpsStatsCacheCfg;
	}

	/**
	 * Gets the cache config for the response history service, which this bean
	 * manages.
	 * 
	 * @return The cache config.
	 */
	public LogCacheConfig getResponseHistCacheCfg() {
		return responseHistCacheCfg;
	}

	/**
	 * Gets the file config for the response history service, which this bean
	 * manages.
	 * 
	 * @return The file cache config for the response history service.
	 */
	public LogCacheConfig getResponseHistFileCfg() {
		return responseHistFileCfg;
	}
	
	/**
	 * Get the XSession response handling cache config.
	 * 
	 * @return the XSession response handling cache config
	 */
	public LogCacheConfig getXSessionResponseHandlingCacheCfg() {
		return xSessionResponseHandlingCacheCfg;
	}
	
	/**
	 * Get the custom logger log cache config.
	 * @return the custom logger log cache config.
	 */
	public LogCacheConfig getCustomLoggerCacheCfg() {
		return customLoggerCacheCfg;
	}
	
	/**
	 * Whether we should log the custom events.
	 * @return true if custom log is enabled.
	 */
	public boolean getEnableCustomLoggerLog() {
		return enableCustomLoggerLog.getValue();
	}

	/**
	 * Access to the contact history logging flag, so that the BooleanValue
	 * can be modified by the property management utility.
	 * 
	 * @param booleanValue
	 *            The flagValue seen by the utility.
	 */
	public void setEnableContactHistLog(BooleanValue booleanValue) {
		enableContactHistLog = booleanValue;
	}
	
	/**
	 * Access to the response history logging flag, so that the BooleanValue
	 * can be modified by the property management utility.
	 * 
	 * @param booleanValue
	 *            The flagValue seen by the utility.
	 */
	public void setEnableResponseHistLog(BooleanValue booleanValue)
	{
		enableResponseHistLog = booleanValue;
	}

	/**
	 * Access to the xsession response handling logging flag 
	 * for the property manipulation utility.
	 * 
	 * @param booleanValue the value for the xsession response handling logging flag.
	 */
	public void setEnableXSessionResponseHandlingLog(BooleanValue booleanValue) {
		enableXSessionResponseHandlingLog = booleanValue;
	}
	
	/**
	 * @return the orphan response threshold in minutes
	 */
	public int getPurgeOrphanResponseThresholdInMinutes() {
		return _purgeOrphanResponseThresholdInMinutes.getValue();
	}

	/**
	 * Replaces the configured value object outright, so later getter calls read the new IntValue
	 * instead of the one loaded in initialize.
	 */
	public void setPurgeOrphanResponseThresholdInMinutes(
			IntValue _orphanResponseThresholdInMinutes) {
		this._purgeOrphanResponseThresholdInMinutes = _orphanResponseThresholdInMinutes;
	}

	/**
	 * Get the XSession response audience levels which overrides the default one.
	 * @return the XSession response audience levels.
	 */
	public List<String> getXSessionResponseAudienceLevels() {
		// Returns the reader's list as it is, with no read-only wrapper.
		return _xSessionResponseAudienceLevels;
	}

	/**
	 * Get the process interval for pending records and timeout cleanup.
	 * @return the process interval in seconds
	 */
	public int getXsessionProcessIntervalInSecs() {
		return _xsessionProcessIntervalInSecs.getValue();
	}
	/**
	 * Get the flag indicating if only one response record is logged per session.
	 * @return the flag
	 */
	public boolean getXsessionOneResponseRecord() {
		return _xsessionOneResponseRecord.getValue();
	}
	/**
	 * Set the process interval 
	 * @param xsessionProcessIntervalInSecs
	 */
	public void setXsessionProcessIntervalInSecs(
			IntValue xsessionProcessIntervalInSecs) {
		this._xsessionProcessIntervalInSecs = xsessionProcessIntervalInSecs;
	}

	/**
	 * Get number of threads used for user event pattern states loading
	 */
	public int getPatternStateLoadingThreads() {
		return patternStateLoadingThreads.getValue();
	}
	/**
	 * Get what action to take on orphaned response in session
	 * @return
	 */
	public ServicesManager.ActionOnOrphanedResponse getActionOnOrphanedResponse() {
		return actionOnOrphanedResponse;
	}
	/**
	 * Get the global suppression behavior when configured offer is accepted.
	 * 
	 * @return
	 */
	public InteractSession.OfferSuppressionBehavior getSuppressionActionOnResponse() {
		return suppressionActionOnResponse;
	}
	
	/**
	 * get the action configured on response type code
	 * @return the action configured 
	 */
	public ResponseTypeCodeAction getActionForResponseTypeCode(String responseTypeCode){
		// Lookup ignores case; a code that is not configured returns null, never None.
		return responseTypeMap.get(responseTypeCode);
	}
	
	/**
	 * get the map
	 * @return the action configured 
	 */
	public Map<String, ResponseTypeCodeAction> getResponseTypeMap(){
		// The live map is returned, so any change a caller makes also changes what lookups see.
		return responseTypeMap;
	}	
	
	/**
	 * get the action configured on contact status code
	 * @return the action configured 
	 */
	public ContactStatusCodeAction getActionForContactStatusCode(String contactStatusCode){
		// Ignores case like the response lookup; a code that is not configured returns null.
		return contactStatusMap.get(contactStatusCode);
	}
	
	/**
	 * get the map
	 * @return the action configured 
	 */
	public Map<String, ContactStatusCodeAction> getContactStatusCodeAction(){
		return contactStatusMap;
	}
	
	/**
	 * Get the backwards days for cross session response handling necessary for processing
	 * when we handle it as part of contact handling log
	 * 
	 * @return
	 */
	public int getDaysBackForCrossSessionContact() {
		return daysBackForXSessContact.getValue();
	}

	/**
	 * 
	 * @return the type of treatment store to use
	 */
	public String getTreatmentStoreType() {
		return treatmentStoreType.getValue();
	}

	/**
	 * A key->map of 
	 *  name=>values used by the treatment Store Type
	 * @return the map of 
	 */
	public Map<String, String> getTreatmentStoreParameters() {
		// A read-only view over the live map; it is not a copy.
		return Collections.unmodifiableMap(treatmentStoreParameters);
	}
	/**
	 * A compilation from all the thead and config settings
	 * 
	 * @return the ThreadManagementConfig
	 */
	public ThreadManagementConfig getTreadManagementConfigs(){
		// Passes the event pool even when it is null, because that pool is optional.
		ThreadManagementConfig threadMgrConfig = new ThreadManagementConfig(getStatsThreadPoolCfg(),
				getHistThreadPoolCfg(),getFlushCacheThreadPoolCfg(),getEventHandlingThreadPoolCfg());
		return threadMgrConfig;
	}
	/**
	 * A compilation from all the contact history settings
	 * 
	 * @return the ContactHistConfig
	 */
	public ServicesSettingsConfig getContactHistConfigs(){
		ContactHistConfig contactHistConfig = new ContactHistConfig(getEnableContactHistLog(),
				getContactHistCacheType(),getContactHistCacheCfg(),
				getContactHistFileCfg(),getTreatmentStoreType(),
				getDaysBackForCrossSessionContact(),getTreatmentStoreParameters(),getContactStatusCodeAction());
		return contactHistConfig;
	}
	/**
	 * A compilation from all the response history settings
	 * 
	 * @return the ResponseHistConfig
	 */
	public ServicesSettingsConfig getResponseHist(){
		ResponseHistConfig responseHistConfig = new ResponseHistConfig(getEnableResponseHistLog(),
				getResponseHistCacheType(),getResponseHistCacheCfg(),
				getResponseHistFileCfg(),getActionOnOrphanedResponse(),getSuppressionActionOnResponse(), getResponseTypeMap());	
		return responseHistConfig;
	}
	/**
	 * 
	 * 
	 * @return the EventPatternConfig
	 */
	public ServicesSettingsConfig getEventPatternConfig(){
		// The empty string goes in the position the other service settings also fill with "".
		EventPatternConfig eventPattenConfig = new EventPatternConfig(getEnableUserEventActivityLog(),"",
				getUserEventActivityCacheCfg(), getPersistUnknownUserStates(), getMergeUnknowUserInSessionStates(), getPatternStateLoadingThreads());	
		return eventPattenConfig;
	}

	/**
	 * 
	 * 
	 * @return the CrossSessionConfig
	 */
	public ServicesSettingsConfig getCrossSessionResponseConfig(){
		CrossSessionResponseConfig eventPattenConfig = new CrossSessionResponseConfig(getEnableXSessionResponseHandlingLog(),"",
				getXSessionResponseHandlingCacheCfg(), getXSessionResponseAudienceLevels(), 
				getPurgeOrphanResponseThresholdInMinutes(), getXsessionProcessIntervalInSecs(), getXsessionOneResponseRecord());	
		return eventPattenConfig;
	}	
	/**
	 * return the service configuration according to requested configuration area. 
	 * The return value could be null.
	 * @param configChangeArea the configuration are that user requested.
	 * @return
	 */
	public ServicesSettingsConfig getServicesSettingsConfig(ConfigChangeArea configChangeArea) {
		// Returns null for a null area and for any area not listed below, so callers need a null
		// check.
		ServicesSettingsConfig servicesSettingConfig = null;
		if (configChangeArea != null) {
			switch (configChangeArea) {
			case DEFAULTEDSTATS_CONFIG:
				servicesSettingConfig = new ServicesSettingsConfig(
						getEnableDefaultedStatsLog(), "", getDefaultedStatsCacheCfg());
				break;
			case ELGOPSSTATS_CONFIG:
				servicesSettingConfig = new ServicesSettingsConfig(
						getEnableEligibleOppStatsLog(), "", getEligOpsStatsCacheCfg());
				break;
			case EVENTACTIVITY_CONFIG:
				servicesSettingConfig = new ServicesSettingsConfig(
						getEnableEventActivityStatsLog(), "", getEventActivityCacheCfg());
				break;
			case CUSTOMLOGGER_CONFIG:
				servicesSettingConfig = new ServicesSettingsConfig(
						getEnableCustomLoggerLog(), "", getCustomLoggerCacheCfg());
				break;
			default:
				break;
			}
		}
		return servicesSettingConfig;
	}
}
