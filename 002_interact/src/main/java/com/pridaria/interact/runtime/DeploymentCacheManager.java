/*
 * Holds the runtime in-memory view of deployed interactive channels and the global data they
 * share, and keeps dependent subsystems in step with it. The static initialize methods load
 * deployment packages through RTDeploymentManager and build one DeploymentCache per channel id.
 * They register each cache's flowcharts with FlowchartEngine and its monitoring with
 * DetectInteractionMonitorRegistry, then refresh the offer, optimizer and constraint managers.
 * Global data, whether read from the system table or taken from a deployed package, is applied by
 * setGlobalData, which rebuilds the code-to-action maps, prefixes and real-time attributes and
 * re-registers the flowcharts of every cached channel. Lookups by channel id or name, audience
 * level, pattern and code are then served from this state.
 */
package com.pridaria.interact.runtime;

import com.unica.afc.utils.StringUtil;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepAttributeDef;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceField;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.Campaign.interact.deployment.model.DepContactStatus;
import com.pridaria.Campaign.interact.deployment.model.DepEventPattern;
import com.pridaria.Campaign.interact.deployment.model.DepIntFlowchart;
import com.pridaria.Campaign.interact.deployment.model.DepInteractChannel;
import com.pridaria.Campaign.interact.deployment.model.DepInteractLearningConfig;
import com.pridaria.Campaign.interact.deployment.model.DepRealTimeAttribute;
import com.pridaria.Campaign.interact.deployment.model.DepResponseType;
import com.pridaria.Campaign.interact.deployment.model.DepTargetCell;
import com.pridaria.Campaign.interact.deployment.model.DeploymentPackage;
import com.pridaria.Campaign.interact.deployment.model.IGlobalData;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.DataSourceConfig;
import com.pridaria.interact.configuration.bean.FlowchartBean;
import com.pridaria.interact.configuration.bean.RuntimeBean;
import com.pridaria.interact.constraints.ConstraintManager;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.deployment.RTDeploymentManager;
import com.pridaria.interact.detectintegration.DetectInteractionMonitorRegistry;
import com.pridaria.interact.eventhandler.eventpatterns.IStatefulEventPattern;
import com.pridaria.interact.flowchart.Flowchart;
import com.pridaria.interact.flowchart.FlowchartEngine;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.services.contact.ContactStatusCodeAction;
import com.pridaria.interact.services.response.ResponseTypeCodeAction;
import com.pridaria.interact.services.xsessionresponseconsumer.XSessResponseConsumerDBManager;
import com.pridaria.interact.session.AudienceId;
import com.pridaria.interact.session.RealTimeAttribute;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.IOfferCode;
import com.pridaria.interact.treatment.optimization.OptimizerManager;
import com.pridaria.interact.util.CommonDataCache;
import com.pridaria.interact.util.IdAndNameKeyedMap;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DeploymentCacheManager {

	private static InteractLogger _logger = InteractLogger.getLogger(DeploymentCacheManager.class);
	/**
	 * Fallback event pattern prefix, used until global data supplies one and whenever it supplies
	 * a blank one; interned through CommonDataCache like every prefix stored here.
	 */
	private static final String DEFAULT_EVENT_PATTERN_PREFIX = CommonDataCache.getCaseInsensitiveInternedString("EventPattern.");

	private static final String DEFAULT_RT_ATTR_PREFIX = CommonDataCache.getCaseInsensitiveInternedString("RTAttr.");
	/**
	 * Current prefixes; after any setter call they end with a dot because the setters append one,
	 * so a configured 'EP' becomes 'EP.'.
	 */
	private String eventPatternPrefix;
	private String rtAttrPrefix;

	/**
	 * When set by initializeUnitTestMode, getInstance returns this instead of _manager, but the
	 * static initialize methods still load into _manager.
	 */
	private static DeploymentCacheManager _testImpl;
	private static DeploymentCacheManager _manager = new DeploymentCacheManager();

	/**
	 * Per-channel caches, looked up either by channel id or by channel name.
	 */
	private DeploymentCacheMap _cacheMap = new DeploymentCacheMap();
	/**
	 * Filled only through registerEventPattern and keyed by pattern id, so a second pattern with
	 * the same id replaces the first.
	 */
	private Map<Long,DepEventPattern> _eventPatternMap = new HashMap<Long,DepEventPattern>();
	/**
	 * Offer attribute definitions indexed both by id and by name, filled through
	 * registerOfferAttribute.
	 */
	private IdAndNameKeyedMap<DepAttributeDef> _attributeMap = new IdAndNameKeyedMap<DepAttributeDef>();
	/**
	 * Case-insensitive ordering lets a lookup with 'accept' find an entry stored as 'ACCEPT'.
	 * setGlobalData puts entries without clearing first, so a code loaded earlier stays mapped
	 * until a later load supplies the same code.
	 */
	Map<String,ContactStatusCodeAction> _contactStatusActions = new TreeMap<String,ContactStatusCodeAction>(String.CASE_INSENSITIVE_ORDER);
	Map<String,ResponseTypeCodeAction> _responseTypeActions = new TreeMap<String,ResponseTypeCodeAction>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Replaced as a whole by setRtAttributeMap rather than cleared, so a caller holding the
	 * previous map reference keeps the previous contents.
	 */
	private Map<String,RealTimeAttribute> _rtAttributeMap = new TreeMap<String,RealTimeAttribute>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Null until some global data has been cached; several lookups treat null as nothing loaded.
	 */
	private IGlobalData _globalData ;

	


	/**
	 * Starts both prefixes at their defaults; protected so a test subclass can be created and
	 * installed through initializeUnitTestMode.
	 */
	protected DeploymentCacheManager() {
		this.eventPatternPrefix = DEFAULT_EVENT_PATTERN_PREFIX;
		this.rtAttrPrefix = DEFAULT_RT_ATTR_PREFIX;
	}

	public static DeploymentCacheManager getInstance(){
		if (_testImpl != null) {
			return _testImpl;
		} 
		
		return _manager;
	}

	public static void initializeUnitTestMode(DeploymentCacheManager testImpl){
		_testImpl = testImpl;
	}

	/**
	 * Full startup sequence: reset-duration overrides, then every deployed channel, then
	 * finalizing deployment and global deployment records left unfinished, and finally the two
	 * offer managers. Synchronized on the class together with the other static entry points, so
	 * these loads do not interleave.
	 */
	public static synchronized void initialize() throws SystemException {
		// populate the pattern state reset duration map
		loadPatternStateResetDuration();
		
		_logger.info("calling DeploymentCacheManager.initialize");
		_manager.loadAllDeployments();
		// Counts come from RTDeploymentManager and are logged only when non-zero.
		int finalizedDeps = _manager.finalizedUnfinishedDeployments();
		if (finalizedDeps > 0){
			_logger.info(finalizedDeps + " RTDeployment records were finalized");
		}
		finalizedDeps = _manager.finalizedUnfinishedGlobalDeployments();
		if (finalizedDeps > 0){
			_logger.info(finalizedDeps + " RTDepGlobal records were finalized");
		}
		OfferCacheManager.getInstance().initialize();
		_logger.info("initializing  offer by sql manager ...");
		OffersBySQLManager.getInstance().initialize();
		_logger.info("initializing offer by sql manager completed");
	}
	
	/**
	 * Reinitializes only the two offer managers; channel caches and global data are left as they
	 * are.
	 */
	public static synchronized void reinitProfileConfigOfferByRawSQL() throws SystemException {
		OfferCacheManager.getInstance().initialize();
		OffersBySQLManager.getInstance().initialize();
	}
	
	/**
	 * Pattern id to reset duration, logged as seconds; null until the first initialize call.
	 */
	private static Map<Long,Long> patternStateResetDurationMap = null;
	
	/**
	 * This function loads the overridden pattern state reset duration for event patterns
	 * from a table from the system tables if it exists
	 */
	private static void loadPatternStateResetDuration() {
		
		// A fresh map replaces the old one on every call, so overrides deleted from the table
		// disappear after the next initialize. If the query fails, the exception is logged at
		// debug level and the map stays empty, so no overrides apply.
		patternStateResetDurationMap = new HashMap<Long, Long>();
		DataSourceConfig cfg = ConfigurationManager.getInstance().getRuntimeBean().getSystemTablesDataSource();

		Connection conn = null;
		ResultSet rs = null;
		
		try {
			_logger.debug("Trying to load pattern state duration reset from data source " + cfg.getJndiName());
			conn = DataSourceUtil.getConnection(cfg.getJndiName());
			// Rows sharing a patternId overwrite each other in the map, so the last row returned
			// wins.
			rs = conn.createStatement().executeQuery("select patternId, resetDuration from UACI_PatternStateResetDuration");
			int counter = 0;
			while (rs.next()) {
				// ResultSet.getLong returns 0 for SQL NULL, so a row with a null resetDuration is
				// stored as 0 rather than skipped.
				Long patternId = rs.getLong("patternId");
				Long resetDuration = rs.getLong("resetDuration");
				if (_logger.isDebugEnabled())
					_logger.debug("Loaded pattern state override duration " + resetDuration + " seconds for pattern " + patternId);
				patternStateResetDurationMap.put(patternId, resetDuration);
				counter++;
			}
			
			if (_logger.isDebugEnabled())
				_logger.debug("Loaded " + counter + " event pattern state reset duration overrides");
			
			
			
		} catch (Exception ex) {
			// just log the error
			_logger.debug("Error loading pattern state reset duration override " + ex.getLocalizedMessage());
		} finally {
			
			// Result set and connection are closed whether or not the query succeeded.
			DataSourceUtil.closeResultSet(rs);
			DataSourceUtil.closeConnection(conn, true);
		}
		
		
	}
	
	/**
	 * Returns null both before any initialize call and for a pattern without an override, so null
	 * means no override is known.
	 */
	public static Long getPatternStateResetDuration(long patternId) {
		return patternStateResetDurationMap == null? null : patternStateResetDurationMap.get(patternId);
	}
	
	/**
	 * Reloads a single channel. Passing true lets that channel's package replace the cached global
	 * data when it carries some; the shared refresh then rebuilds the optimizer and offer
	 * managers.
	 */
	public static synchronized void initialize(long interactiveChannelID) throws SystemException {
		// populate the pattern state reset duration map
		loadPatternStateResetDuration();
		
		_logger.info("calling DeploymentCacheManager.initialize(icID) for icID:"+interactiveChannelID);
		_manager.loadDeployment(interactiveChannelID, true);
		refreshAfterLoad();
	}

	/**
	 * Shared tail of the single-channel and global reloads. Default offers are initialized only
	 * when the profile enables default offer lookup. The cross-session response consumer is
	 * validated only when its log is enabled and either response-history logging or learning is
	 * on. CommonDataCache is cleared last.
	 */
	private static void refreshAfterLoad() throws SystemException {
		OptimizerManager.reinitialize(_manager);
		_logger.info("reinitializing  offer by sql manager ...");
		OffersBySQLManager.getInstance().initialize();
		_logger.info("reinitializing  offer by sql manager completed");
		if ( ConfigurationManager.getInstance().getProfileBean().getEnableDefaultOfferLookup()){
			DefaultOffersManager.getInstance().initialize();
		}
		if (ConfigurationManager.getInstance().getServicesBean().getEnableXSessionResponseHandlingLog()
				 && (ConfigurationManager.getInstance().getServicesBean().getEnableResponseHistLog() || getInstance().isLearningEnabled())) {
			XSessResponseConsumerDBManager.getInstance().validate();
		}
		// trigger common data cache clearance.
		CommonDataCache.clear();
	}

	/**
	 * Reloads only the latest global data from the system table; if the table has none, the cached
	 * global data is kept and the refresh still runs.
	 */
	public static synchronized void initializeGlobal() throws SystemException {
		_logger.info("calling DeploymentCacheManager.initializeGlobal");
		_manager.loadGlobal();
		refreshAfterLoad();
	}

	/**
	 * Only logs; no cached state is released.
	 */
	public static synchronized void shutdown() throws SystemException {
		_logger.info("calling DeploymentCacheManager.shutdown");
	}

	/**
	 * Both registration maps are filled by callers of these methods; no reload in this class
	 * clears them.
	 */
	public void registerEventPattern(DepEventPattern pattern){
		_eventPatternMap.put(pattern.getId(), pattern);
	}
	
	public void registerOfferAttribute(DepAttributeDef attributeDef){
		_attributeMap.put(attributeDef.getId(), attributeDef.getName(), attributeDef);
	}
		
	/**
	 * Keyed by the id of the channel the cache itself holds, whereas the public addDeploymentCache
	 * takes the id as a separate argument.
	 */
	protected void addDeploymentCache(DeploymentCache cache){
		long icId = cache.getIC().getId();
		_cacheMap.put(icId,cache);
	}
	
	public DeploymentCache getDeploymentCache(String interactiveChannelName){
		return _cacheMap.get(interactiveChannelName);
	}
	
	public DeploymentCache getDeploymentCache(long interactiveChannelId){
		return _cacheMap.get(interactiveChannelId);
	}

	/**
	 * Returns null for a null name or an unknown channel; this body throws no SystemException
	 * itself.
	 */
	public DepInteractChannel getInteractiveChannel(String interactiveChannelName) throws SystemException{
		_logger.debug("**Calling DeploymentCacheManager.getInteractiveChannel");		
		if (interactiveChannelName != null) {
			DeploymentCache cache = _cacheMap.get(interactiveChannelName);
			if (cache != null){
				return cache.getIC();
			}
		}
		return null;
	}
	
	public DepInteractChannel getInteractiveChannel(long interactiveChannelId){
		_logger.debug("**Calling DeploymentCacheManager.getInteractiveChannel");		
		DeploymentCache cache = _cacheMap.get(interactiveChannelId);
		if (cache != null){
			return cache.getIC();
		}
		return null;
	}


	/**
	 * Null until global data has been cached.
	 */
	public DepInteractLearningConfig getLearningConfig() {
		if  (_globalData != null) {
			return _globalData.getLearningConfig();
		} else {
			return null;
		}
	}

	/**
	 * Return true if learning is enabled in the current run mode configuration.  
	 */
	public boolean isLearningEnabled() {

		// Check NoLearning explicitly, protecting against case issues for the enum string.
		String optType = ConfigurationManager.getInstance().getOfferServingBean().getOptimizationType();
		// Any other optimization type counts as learning enabled; equalsIgnoreCase returns false
		// for null, so a missing setting also yields true.
		if ("NoLearning".equalsIgnoreCase(optType)) {
			return false;
		}

		return true;
	}
	
	/**
	 * Loads every deployed channel. A read failure is logged and treated like an empty result, so
	 * startup continues with no channel caches. Global data is resolved before the channels are
	 * loaded, so loadDeployment with updateGlobal false can drop each package's own copy once
	 * global data is cached.
	 */
	private void loadAllDeployments() throws SystemException{
		Map<Long,DeploymentPackage> icMap = null;
		try{
			icMap = RTDeploymentManager.getInstance().getAllDeployedICs();
		}
		catch(Exception e){
			_logger.error("Deployment load failed when trying to read from db",e);
		}
		if(icMap == null || icMap.isEmpty()){
			_logger.info("No deployments to initialize");
			return;
		}
		
		// get the latest global data from system table first
		try{
			loadGlobal();
		}catch(Exception e){
			_logger.error("Failed to get latest global data from system table", e);
		}
		
		// Fallback when the system table holds no global data: the first package found with global
		// data is written to the system table and cached.
		if(_globalData == null){ // if there is no global data in system table, use the one in existing packages
			_logger.info("Trying to cache global data from previous deployments");
			int size = icMap.size();
			Long[] keyArray = icMap.keySet().toArray(new Long[size]);
			// Walks the keys in reverse of the map's iteration order: with keys [5, 9, 12], the
			// package for 12 is checked first, then 9, then 5, and the loop stops at the first
			// hit.
			for(int i = size; i > 0; i --){
				Long key = keyArray[i-1];
				DeploymentPackage deploymentPackage = icMap.get(key);
				if (deploymentPackage != null && deploymentPackage.getGlobalData() != null) {
					_logger.info("Global data found from previous deployment, rtDepId: " + deploymentPackage.getDeploymentId());
					try{
						// save global data from the latest iC package to system table
						_logger.info("Saving global data to system table, rtDepId: " + deploymentPackage.getDeploymentId());
						int updatedBy = (int) deploymentPackage.getInteractChannel().getUpdatedBy();
						int dataTypeFlag = 3;
						RTDeploymentManager.getInstance().addDeploymentGlobalData(deploymentPackage.getDeploymentId(), deploymentPackage.getGlobalData(), dataTypeFlag, updatedBy);
					}catch(Exception e){						
						_logger.error("Saving global data failed, rtDepId: " +  deploymentPackage.getDeploymentId(), e);
					}
					// Reached even when the save above failed, so the runtime still uses this
					// global data although the table write was only logged.
					setGlobalData(deploymentPackage.getGlobalData());
					break;
				}
			}
		}
		// Each channel loads independently; a failure for one is logged and the others still load.
		for(long icId : icMap.keySet()){
			try{
				loadDeployment(icId, false);
			}
			catch (Exception e){
				_logger.error("Deployment load failed for ic id:"+icId,e);
			}
		}
	}
	/**
	 * Finds unfinished deployments and finalizes them
	 * @return the number of finalized deployment records
	 * @throws SystemException
	 */
	private int finalizedUnfinishedDeployments() throws SystemException {
	    return RTDeploymentManager.getInstance().finalizeUnfinishedDeployments();
	}
	/**
	 * Finds unfinished global deployments and finalizes them
	 * @return the number of finalized global deployment records
	 * @throws SystemException
	 */
	private int finalizedUnfinishedGlobalDeployments() throws SystemException {
		return RTDeploymentManager.getInstance().finalizeUnfinishedGlobalDeployments();
	}

	/**
	 * Builds or replaces the cache of one channel. A null package (logged as invalid or inactive)
	 * instead removes the channel's cache along with its flowchart and interaction monitoring.
	 */
	private void loadDeployment(long icId, boolean updateGlobal) throws SystemException{

		DeploymentPackage pkg = RTDeploymentManager.getInstance().getDeployedIC(icId);
		if (pkg != null){

			// When global data is already cached and this is not a global update, the package's
			// copy is discarded before the cache is built from the package.
			if (_globalData != null && !updateGlobal) {
				pkg.setGlobalData(null);
			}
			
			// if global enabled, cache the global data from package
			if (updateGlobal && pkg.getGlobalData() != null) {
				_logger.debug("Caching global data from package");
				setGlobalData(pkg.getGlobalData());
			}


			_logger.info("Loading deployment for ic id: "+icId);
			// The previous cache, possibly null, is handed to loadDeploymentPackage; the new cache
			// replaces it in the map only after its flowcharts are registered.
			DeploymentCache oldCache = _cacheMap.get(icId);
			DeploymentCache cache = new DeploymentCache();
			cache.loadDeploymentPackage(pkg,getDataSourceConfig(), oldCache);
			String icName = cache.getIC().getName();
			registerFlowcharts(cache, icName, icId);
			_cacheMap.put(icId,cache);
			DetectInteractionMonitorRegistry.instance.registerICMonitoring(icId, icName);

			// Constraints for the channel are initialized after the new cache is in the map.
			ConstraintManager.getInstance().initializeDeployment(cache);
		}
		else{
			_logger.info("Loading deployment skipped (invalid or inactive) for ic id: "+icId);
			_cacheMap.remove(icId);
			FlowchartEngine.getInstance().unRegisterMonitoring(icId);
			DetectInteractionMonitorRegistry.instance.unRegisterICMonitoring(icId);
		}
		
	}

	/**
	 * Leaves the current global data untouched when the system table returns none.
	 */
	private void loadGlobal() throws SystemException {
		_logger.info("Getting the latest global data from system table");
		IGlobalData igd = RTDeploymentManager.getInstance().getLatestGlobalData();
		if (igd != null) {
			_logger.info("Caching latest global data found in system table");
			setGlobalData(igd);
		}
	}


	/**
	 * Cache global data, register flowcharts etc. Note special care for null elements
	 * @param igd
	 * @throws SystemException
	 */
	private void setGlobalData(IGlobalData igd) throws SystemException {

		// igd must not be null: the debug log and the loops below dereference it.
		if (_logger.isDebugEnabled())
			_logger.debug("Caching global data:"+igd.toString());

		_globalData = igd;

		// Codes whose action text maps to no known action (getAction returns null) are skipped;
		// null lists are skipped entirely.
		if (igd.getContactStatuses() != null) {
			for(DepContactStatus contactStatus : igd.getContactStatuses()) {
				String code = contactStatus.getCode();
				ContactStatusCodeAction action = ContactStatusCodeAction.getAction(contactStatus.getAction());
				if (action != null) {
					_contactStatusActions.put(code,action);
					if (_logger.isDebugEnabled())
						_logger.debug("Custom contact status: "+code+"="+action.name());
				}
			}
		}		
		if (igd.getResponseTypes() != null) {
			for(DepResponseType responseType : igd.getResponseTypes()) {
				String code = responseType.getCode();
				ResponseTypeCodeAction action= ResponseTypeCodeAction.getAction(responseType.getAction());
				if (action != null) {
					_responseTypeActions.put(code,action);
					if (_logger.isDebugEnabled())
						_logger.debug("Custom response type: "+code+"="+action.name());
				}
			}
		}		
		
		// Blank or null prefixes fall back to the defaults inside the setters.
		setEventPatternPrefix(_globalData.getEventPatternPrefix());
		setRTAttrPrefix(_globalData.getRTAttrPrefix());
		setRtAttributeMap(_globalData.getRealTimeAttributes());
		// force reload of all flow charts in the engine. 
		Set<Long> icIDs = _cacheMap.getICIds();
		for (Long icID : icIDs) {
			DeploymentCache cache = _cacheMap.get(icID.longValue());
			cache.updateGlobalSettings();
			registerFlowcharts(cache, cache.getIC().getName(), icID);
		}		
	}

	/**
	 * Register all flowcharts in the cache with the flowchart engine.
	 * 
	 * @param cache
	 * @param icName
	 * @param icId
	 * @throws SystemException 
	 */
	private void registerFlowcharts(DeploymentCache cache, String icName, long icId) throws SystemException {

		_logger.debug("Registering flowcharts for icID:"+icId);
		
		// A null cache returns right after the debug log, leaving any existing registrations
		// untouched.
		if (cache == null){
			return;
		}
		FlowchartEngine flowchartEngine = FlowchartEngine.getInstance();
		// Existing monitoring for the channel is dropped first, so the loop below registers the
		// complete current set rather than adding to an old one.
		flowchartEngine.unRegisterMonitoring(icId);
		
		// One pass per audience level: runtime flowcharts are built and validated from the
		// deployment definitions, registered with the engine, then stored back into the cache
		// under the same level.
		for (Map.Entry<String, List<DepIntFlowchart>> entry : cache.getDepFlowchartMap().entrySet())  {
			String audienceLevel = entry.getKey();
			List<DepIntFlowchart> depFlowcharts = entry.getValue();
			// The message is built only at debug level because it walks the whole flowchart list.
			if (_logger.isDebugEnabled()) {
				StringBuilder msg = new StringBuilder();  
				msg.append("Parsing, validating, and registering flowcharts for interactive channel ")
				.append(icName)
				.append(" for audience level ")
				.append(audienceLevel)
				.append(":");
				for (DepIntFlowchart fc : depFlowcharts)
					msg.append(" ")
					.append(fc.getName())
					.append(" (")
					.append(fc.getId())
					.append("),");			
				_logger.debug(msg.toString());
			}
			List<Flowchart> runtimeFlowcharts = flowchartEngine.createAndValidateRuntimeFlowcharts(icName, icId, depFlowcharts, cache);
			// register the runtime flowcharts that belong to this ic
			flowchartEngine.registerRuntimeFlowcharts(icName, icId, runtimeFlowcharts);
			// update the deployment cache with the runtime flowcharts
			cache.addRuntimeFlowcharts(audienceLevel, runtimeFlowcharts);
			if (_logger.isDebugEnabled()) {
				StringBuilder msg = new StringBuilder();
				msg.append("The following flowcharts have been added to the deployment (")
				.append(cache.getDeploymentId())
				.append(") cache of interactive channel ")
				.append(icName)
				.append(" for audience level ")
				.append(audienceLevel)
				.append(": ");
				for (Flowchart fc : runtimeFlowcharts)
					msg.append(" ")
					.append(fc.getFlowchartName())
					.append(" (")
					.append(fc.getFlowchartId())
					.append("),");
				_logger.debug(msg.toString());
			}
		}		
		
		
	}

	/**
	 * Builds the production data source settings from configuration. A blank JNDI name, alias
	 * prefix or default date format each raise a ConfigurationException with its own error code,
	 * checked in that order, so only the first missing setting is reported.
	 */
	public static com.pridaria.interact.dao.DataSourceConfig getDataSourceConfig() throws ConfigurationException
	{
		ConfigurationManager cm = ConfigurationManager.getInstance();
		RuntimeBean configBean = cm.getRuntimeBean(); 				
		String jndiName = configBean.getProdUserDataSource().getJndiName();
		if(StringUtil.isBlank(jndiName) ){
			throw new ConfigurationException(InteractErrorCode.PRODRUNDATASOURCE_JNDI_NOT_CONFIGURED, null);
		}
	 	
		String aliasPrefix = configBean.getProdUserDataSource().getAliasPrefix();			
		if(StringUtil.isBlank(aliasPrefix) ){
			throw new ConfigurationException(InteractErrorCode.ALIAS_PREFIX_NOT_CONFIGURED, null);
		}
	 	
		FlowchartBean flowchartBean = cm.getFlowchartBean();
		String defaultDateFormat = flowchartBean.getDefaultDateFormat();
		if(StringUtil.isBlank(defaultDateFormat) ){
			throw new ConfigurationException(InteractErrorCode.DEFAULT_DATE_FORMAT_NOT_CONFIGURED, null);
		}
	 	

		return new com.pridaria.interact.dao.DataSourceConfig(
				configBean.getProdUserDataSource().getJndiName(), 
				aliasPrefix, 
				configBean.getProdUserDataSource().getSchema(), 
				configBean.getProdUserDataSource().getType(),
				configBean.getProdUserDataSource().getConnectionRetryPeriod(),
				configBean.getProdUserDataSource().getConnectionRetryDelay(), 
				defaultDateFormat);
	}	

	/**
	 * Returns an empty collection, not null, when no global data is cached, so callers can iterate
	 * without a null check.
	 */
	public Collection<DepAudienceLevel> getAudienceLevels() {
		if (_globalData != null)
			return _globalData.getAudienceLevels();
		else {
			return Collections.emptyList();
		}
	}
	
	/**
	 * Case-insensitive linear search over the cached levels; returns the first match, or null when
	 * none matches or no global data is cached.
	 */
	public DepAudienceLevel getAudienceLevel(String audienceLevelName) {
		
		DepAudienceLevel audienceLevel = null;
		for (DepAudienceLevel al : getAudienceLevels())
			if (al.getAudienceName().equalsIgnoreCase(audienceLevelName)) {
				audienceLevel = al;
				break;
			}		
		return audienceLevel;
	}
	
	/**
	 * Builds a template audience id with one component per field: fields typed 'text' in any case
	 * start as an empty string, all others as 0. Example: fields CustId (numeric) and Region
	 * (text) give CustId=0 and Region=''. Returns null for an unknown level.
	 */
	public AudienceId getAudienceLevelDefinition(String audienceLevelName) {
		DepAudienceLevel audienceLevel = getAudienceLevel(audienceLevelName);
		if (audienceLevel == null)
			return null;
		AudienceId audienceLevelDefinition = new AudienceId(audienceLevelName);
		for (DepAudienceField audienceField : audienceLevel.getAudienceFields())
			if ("text".equalsIgnoreCase(audienceField.getType()))
				audienceLevelDefinition.addAudienceIdComponent(audienceField.getName(), "");
			else
				audienceLevelDefinition.addAudienceIdComponent(audienceField.getName(), 0); // non-text fields default to 0
		return audienceLevelDefinition;
	}
	
	/**
	 * Looks the audience level name up in the global table map; a missing map or entry logs a
	 * warning and returns null. These four table getters expect global data to be cached, since
	 * they read _globalData without a null check.
	 */
	public String getDetailCHTable(String audienceLevelName) {
		if (_globalData.getCHRHTablesMap() != null && _globalData.getCHRHTablesMap().get(audienceLevelName) != null)
			return _globalData.getCHRHTablesMap().get(audienceLevelName).getDetailCHTable();
		else {
			_logger.warn("Could not find CHRHTablesMap");
			return null;
		}
	}
	
	public String getRHTable(String audienceLevelName) {
		if (_globalData.getCHRHTablesMap() != null && _globalData.getCHRHTablesMap().get(audienceLevelName) != null)
			return _globalData.getCHRHTablesMap().get(audienceLevelName).getRHTable();
		else {
			_logger.warn("Could not find CHRHTablesMap");
			return null;
		}
	}
	
	public String getTreatmentTable(String audienceLevelName) {
		if (_globalData.getCHRHTablesMap() != null && _globalData.getCHRHTablesMap().get(audienceLevelName) != null)
			return _globalData.getCHRHTablesMap().get(audienceLevelName).getTreatmentTable();
		else {
			_logger.warn("Could not find CHRHTablesMap");
			return null;
		}
	}

	public String getCHTable(String audienceLevelName) {
		if (_globalData.getCHRHTablesMap() != null && _globalData.getCHRHTablesMap().get(audienceLevelName) != null)
			return _globalData.getCHRHTablesMap().get(audienceLevelName).getCHTable();
		else {
			_logger.warn("Could not find CHRHTablesMap");
			return null;
		}
	}
	
	public Set<Long> getICIds(){
		return _cacheMap.getICIds();
	}
		
	/**
	 * Returns null when the channel has no cache; otherwise the lookup is delegated to that
	 * channel's cache, as are the cell lookups that follow.
	 */
	public IOffer getOffer(long interactiveChannelID, IOfferCode offerCode){
		_logger.debug("**Calling DeploymentCacheManager.getOffer");		
		DeploymentCache cache = _cacheMap.get(interactiveChannelID);
		if (cache == null){
			return null;
		}
		else{
			return cache.getDepOffer(offerCode);
		}
	}
    
    public DepTargetCell getCell(long interactiveChannelID, String cellCode){
   	    _logger.debug("**Calling DeploymentCacheManager.getCellCode");	 	    
   	    DeploymentCache cache = _cacheMap.get(interactiveChannelID);
		if (cache == null){
			return null;
		}
		else{
		return cache.getDepCell(cellCode);
		}
	}
    
    public DepTargetCell getDefaultOffersDefaultCell(long interactiveChannelID, String audiceLevel){
    	_logger.debug("**Calling DeploymentCacheManager.getDefaultOffersDefaultCell");	 	    
   	    DeploymentCache cache = _cacheMap.get(interactiveChannelID);
		if (cache == null){
			return null;
		}
		else{
		return cache.getDefaultOffersDefaultCell(audiceLevel);
		}    	
    }
    
    public DepTargetCell getScoreOverrideDefaultCell(long interactiveChannelID, String audiceLevel){
    	_logger.debug("**Calling DeploymentCacheManager.getScoreOverrideDefaultCell");	 	    
   	    DeploymentCache cache = _cacheMap.get(interactiveChannelID);
		if (cache == null){
			return null;
		}
		else{
		return cache.getScoreOverrideDefaultCell(audiceLevel);
		}    	
    }
    
	public DepEventPattern getDepEventPattern(Long patternId){
		return _eventPatternMap.get(patternId);
	}

	/**
	 * Searches channels in the order getICIds returns them and returns the first pattern found, so
	 * when two channels define the same name the earlier one wins; null when none does.
	 */
	public IStatefulEventPattern getEventPattern(String patternName){
	    IStatefulEventPattern pattern = null;
			Set<Long> icIds = getICIds();
			for (Long icId : icIds){
				DeploymentCache dep = _cacheMap.get(icId.longValue());
				if(dep == null){
					continue;
				}
				IStatefulEventPattern p = dep.getEventPattern(patternName);
				if(p != null){
					pattern = p;
					break;
				}
			}
		return pattern;		
	}

	/**
	 * Same search keyed by id; unlike getDepEventPattern it goes through the channel caches, not
	 * _eventPatternMap.
	 */
	public IStatefulEventPattern getEventPattern(Long patternId){
	    IStatefulEventPattern pattern = null;
			Set<Long> icIds = getICIds();
			for (Long icId : icIds){
				DeploymentCache dep = _cacheMap.get(icId.longValue());
				if(dep == null){
					continue;
				}
				IStatefulEventPattern p = dep.getEventPattern(patternId);
				if(p != null){
					pattern = p;
					break;
				}
			}
		return pattern;		
	}
	
	public String getEventPatternPrefix() {
		return this.eventPatternPrefix;
	}
	
	/**
	 * Example: 'EP' becomes 'EP.', null or all-blank becomes the default 'EventPattern.', and
	 * 'EP.' stays as is. A non-blank value is kept untrimmed.
	 */
	private void setEventPatternPrefix(String patternPrefix){
		String prefix =  (patternPrefix != null && patternPrefix.trim().length()!=0) ? patternPrefix :  DEFAULT_EVENT_PATTERN_PREFIX;
		if (!prefix.endsWith(".")) {
			prefix = prefix + ".";
		}
		this.eventPatternPrefix = CommonDataCache.getCaseInsensitiveInternedString(prefix);
	}
	
	public String getRTAttrPrefix() {
		return rtAttrPrefix;
	}

	/**
	 * Same rules as setEventPatternPrefix with 'RTAttr.' as the default; unlike that setter it is
	 * public.
	 */
	public void setRTAttrPrefix(String rtAttrPrefix) {
		String prefix =  (rtAttrPrefix != null && rtAttrPrefix.trim().length()!=0) ? rtAttrPrefix :  DEFAULT_RT_ATTR_PREFIX;
		if (!prefix.endsWith(".")) {
			prefix = prefix + ".";
		}		
		this.rtAttrPrefix = CommonDataCache.getCaseInsensitiveInternedString(prefix);
	}

	/**
	 * Case-insensitive lookup; null when no cached global data mapped the code to an action.
	 */
	public ContactStatusCodeAction getContactStatusAction(String code) {
		return _contactStatusActions.get(code);
	}

	public ResponseTypeCodeAction getResponseTypeAction(String code) {
		return _responseTypeActions.get(code);
	}

	/**
	 * Per-channel attribute map taken from the channel's cache, null for an unknown channel;
	 * distinct from the map behind getOfferAttributeDef, which registerOfferAttribute fills.
	 */
	public Map<Long,DepAttributeDef> getAttributeMap(long interactiveChannelID){
		_logger.debug("**Calling DeploymentCacheManager.getAttributeMap");	 	    
   	    DeploymentCache cache = _cacheMap.get(interactiveChannelID);
		if (cache == null){
			return null;
		}
		else{
			return cache.getAttributeMap();
		}
	}
	
	public DepAttributeDef getOfferAttributeDef(Long attributeId){
		return _attributeMap.getValueById(attributeId);
	}
	
	public DepAttributeDef getOfferAttributeDef(String attributeName){
		return _attributeMap.getValueByName(attributeName);
	}
	
	/**
	 * Returns the field itself, so changes by the caller affect every later lookup until the map
	 * is replaced.
	 */
	public Map<String, RealTimeAttribute> getRtAttributeMap() {
		return _rtAttributeMap;
	}
		
	/**
	 * Keys are lowercased on insert although the map already ignores case; a later attribute whose
	 * name differs only in case replaces the earlier one.
	 */
	private void setRtAttributeMap(List<DepRealTimeAttribute> rtAttributes) {
		_rtAttributeMap = new TreeMap<String, RealTimeAttribute>(String.CASE_INSENSITIVE_ORDER);
		if (null != rtAttributes && !rtAttributes.isEmpty()) {
			for (Iterator<DepRealTimeAttribute> rtaIter = rtAttributes.iterator();rtaIter.hasNext();) {
				DepRealTimeAttribute drta = rtaIter.next();
				RealTimeAttribute rta = new RealTimeAttribute(drta.getAttributeId(), drta.getAttributeName(),
						drta.getDataType(), drta.getDefaultValueString(),
						drta.getDefaultValueNumeric(), drta.getDefaultValueDate());
				_rtAttributeMap.put(rta.getAttributeName().toLowerCase(), rta);
			}
		}
	}

	/**
	 * The given map replaces the case-insensitive one as is, so key comparison and value types are
	 * whatever the caller supplies.
	 */
	public void setRTAttributeMap(Map rtAttributesMap) {
		_rtAttributeMap = rtAttributesMap;
	}

	/**
	 * True once any global data is cached; a channel loaded without global data does not count.
	 */
	public boolean hasAnyDeploymentsBeenLoaded() {
		if (_globalData == null) {
			return false;
		} else {
			return true;
		} 
	}
	
	public IGlobalData getGlobalData() {
		return _globalData;
	}

	/**
	 * Adds a deployment cache for the given interactive channel id.
	 * 
	 * @param icID
	 * @param cache
	 */
	public void addDeploymentCache(long icID, DeploymentCache cache) {
		// Unlike loadDeployment, this registers no flowcharts, monitoring or constraints for the
		// channel.
		_cacheMap.put(icID, cache);
	}
	
	/**
	 * Removes only the cache entry; flowchart engine and interaction monitoring registrations for
	 * the channel remain.
	 */
	public void removeDeploymentCache(long icID) {
		_cacheMap.remove(icID);
	}

}
