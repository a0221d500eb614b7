/*
 * Builds a tree of session data nodes holding an audience's profile values, read from the
 * database. When the deployment has a table mapping for the audience level, table contents come
 * through CachedRuntimeDBAccess and the tree mirrors it: the base table's columns become leaves,
 * and each dimension table becomes a child node that is filled recursively. Without a mapping, a
 * legacy path reads a single row from one configured profile table and makes each column a leaf.
 * Tables that are not loaded at startup get empty placeholder leaves, and doLazyLoading later
 * queries them and rebuilds the matching subtree in the existing root.
 */
package com.pridaria.interact.session.profiledataservice;

import com.unica.afc.utils.StringUtil;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.datamodel.baseimpl.interact.BaseTableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.ColumnInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.DimensionTableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableMappingInfo;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.api.APIDetailStatsBean;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean;
import com.pridaria.interact.exceptions.ProfileManagerException;
import com.pridaria.interact.flowchart.dataaccess.BaseTableContents;
import com.pridaria.interact.flowchart.dataaccess.CachedRuntimeDBAccess;
import com.pridaria.interact.flowchart.dataaccess.ColumnValues;
import com.pridaria.interact.flowchart.dataaccess.DimensionTableContents;
import com.pridaria.interact.flowchart.dataaccess.JoinKey;
import com.pridaria.interact.flowchart.dataaccess.TableContents;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringStatElementType;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.runtime.QueryUtil;
import com.pridaria.interact.session.AudienceId;
import com.pridaria.interact.session.ISessionDataNode;
import com.pridaria.interact.session.ISessionDataNonLeafNode;
import com.pridaria.interact.session.ISessionDataRootNode;
import com.pridaria.interact.session.NodeName;
import com.pridaria.interact.session.SessionDataUtils;
import com.pridaria.interact.session.ValueAssociationKey;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.treatment.optimization.InteractDataType;
import com.pridaria.interact.util.MiscellaneousUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no instance fields, so one instance can serve any audience; settings come from system
 * properties read once at class load and from the configuration and deployment caches.
 */
final public class DatabaseProfileDataService implements IInteractProfileDataServiceEx 
{
	private static InteractLogger _logger      = InteractLogger.getLogger(DatabaseProfileDataService.class);
    /**
     * Boolean.getBoolean is true only when the property exists and equals "true", ignoring case,
     * so duplicate merging defaults to the identity-preserving branch of mergeListWithoutDupe.
     */
    private static final boolean keepDupe = Boolean.getBoolean("com.pridaria.interact.session.sessionData.keepDupe");
    private static final boolean includeJoinInfo;
    static {
		// Unlike keepDupe, this defaults to true when the property is absent; only an explicit
		// non-"true" value turns join-aware leaf building off.
		String joinStr = System.getProperty("includeJoinInfo", "true");
		includeJoinInfo = Boolean.parseBoolean(joinStr);
	}
    

	/**
	 * Nothing to prepare or release, because every call fetches what it needs from the caches.
	 */
	public void initialize(Map<String, String> configurationData) throws CalloutException {
	}

	@Override
	public void shutdown(Map<String, String> configurationData) throws CalloutException {
	}

	@Override
    @SuppressWarnings("unchecked")
	public ISessionDataRootNode loadData(AudienceId audienceId, IInteractSessionData sessionData, Map<String, String> configurationData) throws CalloutException, AudienceNotFoundException {
		// The mapping may be null when the deployment has none for this audience level, which
		// sends the overload below down the legacy path.
		TableMappingInfo tableMappingInfo = getTableMappingInfo(audienceId, sessionData);
		return loadData(tableMappingInfo, audienceId, configurationData);
	}

	public ISessionDataRootNode loadData(TableMappingInfo tableMappingInfo, AudienceId audienceId, Map<String, String> configurationData) throws CalloutException, AudienceNotFoundException {
		String audienceLevel = audienceId.getAudienceLevel();
		ISessionDataRootNode data = null;
		// With no mapping and legacy lookup disabled for the level, the method returns null rather
		// than an empty root.
		if (tableMappingInfo == null) {
			// fall back to legacy interact profile load
			if (isProfileLoadEnabled(audienceLevel)) {
				String tableName = getTable(audienceId.getAudienceLevel());
				data = SessionDataUtils.createRootNode(tableName);
				Map<String, Object> profileRecords = getProfileRecord(tableName, audienceId);
				for (Map.Entry<String, ? extends Object> dataEntry : profileRecords.entrySet()) {
					// Each column becomes its own leaf holding a one-element value list, with a
					// null type passed in.
					SessionDataUtils.createLeafNode(data, dataEntry.getKey(), null, Arrays.asList(dataEntry.getValue()));
				}
			}
		}
		else {
			long ts1, ts2;
			ts1 = System.currentTimeMillis();
			// The boolean passed here is the same one used in doLazyLoading, so both paths create
			// the accessor identically.
			CachedRuntimeDBAccess runtimeDBAccess = CachedRuntimeDBAccess.createCachedRuntimeDBAccess(tableMappingInfo, true);
			BaseTableContents tableContents = null;
			try {
				tableContents = runtimeDBAccess.initializeProfileHierarchy(audienceId);
			}
			catch(SystemException e) {
				throw new CalloutException(e.getLocalizedMessage(), e);
			}
			// A missing audience is an error only when the base table is marked for startup
			// loading; a lazily loaded base table may still report no record here without failing.
			if (tableContents.getTableInfo().getIsPreLoad() && !tableContents.isAnyRecordFound()) {
				throw new AudienceNotFoundException();
			}
			ts2 = System.currentTimeMillis();
			// Measures only the database initialisation, not the tree building that follows.
			APIDetailStatsBean.getInstance().logMetrics("datasource.queryDB", MonitoringStatElementType.CounterAndExecTime, ts2-ts1);
			data = SessionDataUtils.createRootNode(tableContents.getTableInfo().getLogicalName());
			// The empty base name means top-level column leaves carry bare column names, while
			// dimension leaves get names prefixed with their table path.
			createSessionData("", audienceId, data, tableContents);
		}
		return data;
	}

	@Override
	public boolean isSupportLazyLoading(IAudienceID audienceId, IInteractSessionData sessionData, Map<String, String> configData) {
		boolean isSupportLazyLoading;
		TableMappingInfo mappingInfo = getTableMappingInfo(audienceId, sessionData);
		if (_logger.isDebugEnabled()) {
			if (mappingInfo == null)
				_logger.debug(MiscellaneousUtils.concatenateStrings("No mapping info for audience: ", audienceId.toString()));
			else if (mappingInfo.getProfileTableInfo() == null) {
			    _logger.debug(MiscellaneousUtils.concatenateStrings(new String[]{"No profile table info for audience: ", audienceId.toString(), "; profile table: ", mappingInfo.getProfileTableName()}));
			}
			else if (!mappingInfo.getProfileTableInfo().getIsPreLoad()){
			    _logger.debug(MiscellaneousUtils.concatenateStrings(new String[]{"The base profile table for audience: ", audienceId.toString(), "; profile table: ", mappingInfo.getProfileTableName(), " is set for lazy loading"}));
			}
			else {
				_logger.debug(MiscellaneousUtils.concatenateStrings(new String[]{"There are <", Integer.toString(mappingInfo.getProfileTableInfo().getDimensionTableNames().size()), "> dimensional tables for audience: ", audienceId.toString(), " and profile table: ", mappingInfo.getProfileTableName()}));
			}
		}
		// True when a profile table exists and either it is itself lazy or it has at least one
		// dimension table. For example, a preloaded base table with zero dimension tables gives
		// false, and a lazy base table gives true whatever its dimensions.
		isSupportLazyLoading = mappingInfo != null && mappingInfo.getProfileTableInfo() != null &&
				(!mappingInfo.getProfileTableInfo().getIsPreLoad() || mappingInfo.getProfileTableInfo().getDimensionTableNames().size() > 0);
		return isSupportLazyLoading;
	}


	@Override
	public void doLazyLoading(ISessionDataRootNode cache, IAudienceID audienceId, IInteractSessionData sessionData,
			NodeName name, Map<String, String> configurationData) throws CalloutException {
		TableMappingInfo tableMappingInfo = getTableMappingInfo(audienceId, sessionData);
		doLazyLoading(cache, tableMappingInfo, audienceId, name, configurationData);
	}
	
	public void doLazyLoading(ISessionDataRootNode cache, TableMappingInfo tableMappingInfo, IAudienceID audienceId, NodeName nameOfNodeToLoad, Map<String, String> configurationData) throws CalloutException {
		// A null name means there is nothing to resolve, so the cache is left as it is.
		if (nameOfNodeToLoad == null)
			return;
		String[] nameParts = nameOfNodeToLoad.getAllNameComponents();

		// Locate the node to load; base tables are not part of the qualified name
		StringBuilder qualifiedTableName = new StringBuilder();
		// Walks the name from head to tail, keeping only dimension tables and stopping at the
		// first part that is not a mapped table. For example, parts [Customer, Accounts, Balance],
		// with Customer the base table and Balance a column, give "Accounts".
		for (int idx = 0; idx < nameParts.length; idx++) {
			String tableName = nameParts[idx];
			TableInfo tblInfo = tableMappingInfo.getTableInfo(tableName);
			if (tblInfo == null) {
				break;
			}
			if (!tblInfo.getIsBaseTable()) {
				if (qualifiedTableName.length() > 0) {
					qualifiedTableName.append(".");
				}
				qualifiedTableName.append(tableName);
			}
		}
		ISessionDataNode nodeToLoad = cache.getChild(qualifiedTableName.toString());
		// A null result also fails this test, so an unknown or leaf target is silently ignored.
		if (nodeToLoad instanceof ISessionDataNonLeafNode == false) {
			return;
		}
		else {
			// The trailing dot makes baseName the prefix the dimension's leaves were built with,
			// such as "Accounts.".
			qualifiedTableName.append(".");
		}

		// Get the table to lookup in by gleaning through the nodes from tail to head
		TableInfo tableInfo = null;
		String baseName = qualifiedTableName.toString();
		// Scanning from the tail picks the deepest mapped table in the name, which is the table
		// whose rows must be queried; in the example above Balance is skipped and Accounts is
		// chosen.
		for (int idx = nameParts.length - 1; idx >= 0; idx--) {
			String tableName = nameParts[idx];
			tableInfo = tableMappingInfo.getTableInfo(tableName);
			if (tableInfo != null) {
				break;
			}
		}
		if (_logger.isDebugEnabled()) {
		    _logger.debug(MiscellaneousUtils.concatenateStrings(new String[]{"Contents of table <", tableInfo.getLogicalName(), "> is being lazily queried from database for audience ", audienceId.toString(), " due to the request of parameter ", nameOfNodeToLoad.getFullName()}));
		}
		try {
			long ts1, ts2;
			ts1 = System.currentTimeMillis();
			CachedRuntimeDBAccess runtimeDBAccess = CachedRuntimeDBAccess.createCachedRuntimeDBAccess(tableMappingInfo, true);
			TableContents tableContents;
			// The cast depends on the mapping only returning BaseTableInfo for base tables and
			// DimensionTableInfo for the rest.
			if (tableInfo.getIsBaseTable()) {
				// AudienceId.createAudienceId converts the interface argument into the concrete id
				// type the accessor takes.
				tableContents = runtimeDBAccess.loadProfileTable((BaseTableInfo)tableInfo, AudienceId.createAudienceId(audienceId));
			}
			else {
				tableContents = runtimeDBAccess.loadDimensionTable((DimensionTableInfo)tableInfo, AudienceId.createAudienceId(audienceId));
			}
			ts2 = System.currentTimeMillis();
			APIDetailStatsBean.getInstance().logMetrics("datasource.lazyQueryDB", MonitoringStatElementType.CounterAndExecTime, ts2-ts1);
			// Rebuilds the children of the existing node in place, so the rest of the session tree
			// is kept.
			createTreeForTableContents(baseName, audienceId, (ISessionDataNonLeafNode)nodeToLoad, tableContents);
		}
		catch(SystemException e) {
			_logger.error("Error while lazily loading node " + nameOfNodeToLoad, e);
			throw new CalloutException(e);
		}
	}

	private TableMappingInfo getTableMappingInfo(IAudienceID audienceId, IInteractSessionData sessionData) {
		// Assume the session has the IC id string. If it's not, we have bigger problems.
		long icId = (long)Double.parseDouble(sessionData.getValue("UACIInteractiveChannelID").toString());
		DeploymentCache deploymentCache = DeploymentCacheManager.getInstance().getDeploymentCache(icId);

		String audienceLevel = audienceId.getAudienceLevel();
		// Mappings are per audience level, so every audience of the same level on a channel shares
		// one mapping.
		TableMappingInfo tableMappingInfo = deploymentCache.getTableMappingInfo(audienceLevel);
		
		return tableMappingInfo;
	}
	
	private Map<String, Object> getProfileRecord(String table, IAudienceID audienceId) throws CalloutException, AudienceNotFoundException {
		// query the profile table through the configured data source
		List<Map<String, Object>> list = null;
		try {
			String jndi = getJndiString();
			QueryUtil.SqlTemplate sqlTemplate = QueryUtil.buildSqlTemplate(table, audienceId);
			// The query runs against the data source named in the runtime configuration; a
			// SystemException from it is rethrown as a CalloutException.
			list = QueryUtil.executeQuery(jndi, sqlTemplate, true, true);
		}
		catch(SystemException e) {
			throw new CalloutException(e.getLocalizedMessage(), e);
		}
		// Both a null and an empty result mean that no profile exists for this audience.
		if (list == null || list.size() == 0) {
			throw new AudienceNotFoundException();
		}
		if ( list.size() > 1 )
			_logger.warn( "Profile record return more than one row for:" + table + ":" + audienceId );
		// When several rows match, only the first is used, after a warning.
		return list.get(0);
	}

	private boolean isProfileLoadEnabled(String audienceLevel) 
    {
		// Three checks must all pass: the global lookup switch, a per-audience setting, and a
		// non-blank table name in it.
		if (!ConfigurationManager.getInstance().getProfileBean().getEnableProfileLookup()) {
			// feature is disabled
			return false;
		}

		ProfileForAudienceBean configBean = ConfigurationManager.getInstance().getProfileForAudienceBean(audienceLevel);
		if (configBean == null) {
			// if the config bean is null, no profile for this audience is configured
			if ( _logger.isDebugEnabled() )
				_logger.debug( "No profile settings for audience:" + audienceLevel );
			return false;
		}

		String tableName = configBean.getProfileTable();
		if (StringUtil.isBlank(tableName)) {
			// if the table is not set for this audience, skip the load
			if ( _logger.isDebugEnabled() )
				_logger.debug( "Legacy profileload feature is disabled for this audience level since the table name is blank:" + audienceLevel );
			return false;
		}
		
		if ( _logger.isDebugEnabled() )
			_logger.debug( "Legacy profileload feature is enabled for this audiencelevel:" + audienceLevel + " and the table is:" + tableName );
		
		return true;
	}

	private String getJndiString() throws ProfileManagerException
	{
		String jndi = ConfigurationManager.getInstance().getRuntimeBean().getProdUserDataSource().getJndiName();
		// A null or empty data source name is rejected before any query is built.
		if (jndi == null || jndi.length() == 0) {
			// really, the framework should have tested this already.
			throw new ProfileManagerException(InteractErrorCode.PROFILE_JNDI_NOT_CONFIGURED);
		}
		return jndi;
	}

	// Looks up the configured profile table for the given audience level.
	private String getTable(String audienceLevel)
			throws CalloutException 
    {
		List<String> audienceLevels = ConfigurationManager.getInstance().getProfileBean().getAudienceLevels();
		boolean isAudienceLevelInvalid = true;
	
		// Checked before the loop because equalsIgnoreCase would be called on the null level.
		if (audienceLevel == null || audienceLevel.length() == 0) { 
			// audience level should be prepopulated in audienceID
			ProfileManagerException ex = new ProfileManagerException(InteractErrorCode.AUDIENCE_LEVEL_NOT_PASSED_IN);
			throw new CalloutException(ex.getLocalizedMessage(), ex);
		}
		
		// The level must appear in the configured list, compared without regard to case; the
		// per-audience setting is then fetched with the caller's spelling.
		for (int x=0; x < audienceLevels.size(); x++) {
			String audienceLevelFromConfig = audienceLevels.get(x);
			if (audienceLevel.equalsIgnoreCase(audienceLevelFromConfig)) {
				isAudienceLevelInvalid = false;
				break;
			}
		}
		if (isAudienceLevelInvalid) {
		    Serializable[] args = {audienceLevel};
		    ProfileManagerException ex = new ProfileManagerException(InteractErrorCode.AUDIENCE_LEVEL_NOT_CONFIGURED, args);
		    throw new CalloutException(ex.getLocalizedMessage(), ex);
		}

		ProfileForAudienceBean config = ConfigurationManager.getInstance().getProfileForAudienceBean(audienceLevel);
		if (config == null) {
			ProfileManagerException ex = new ProfileManagerException(InteractErrorCode.AUDIENCE_LEVEL_NOT_CONFIGURED);
			throw new CalloutException(ex.getLocalizedMessage(), ex);
		}
	
		// Blank here means null or empty only; unlike isProfileLoadEnabled, a whitespace-only name
		// passes this check.
		String profileTable = config.getProfileTable();	
		if ( profileTable == null || profileTable.length() == 0) { 
		    Serializable[] args = {audienceLevel};
		    ProfileManagerException ex = new ProfileManagerException(InteractErrorCode.PROFILE_TABLE_NOT_CONFIGURED, args);
			throw new CalloutException(ex.getLocalizedMessage(), ex);
		}	

		if (_logger.isDebugEnabled() ) 
			_logger.debug("profileTable:"+ profileTable );
		
		return profileTable; 
	}

	public static void createSessionData( String baseName, IAudienceID audienceId, ISessionDataRootNode rootNode, TableContents tableContents ) 
	{
		// Null contents leave the root node without children.
		if (tableContents == null)
			return;

		createTreeForTableContents(baseName, audienceId, rootNode, tableContents);
	}
	
	private static void createLeafNodesWithoutJoinInfo(String baseName, IAudienceID audienceId, ISessionDataNonLeafNode tblNode, TableContents tableContents) {
		TableInfo tableInfo = tableContents.getTableInfo();
		// Iterates every mapped column, not just those with values, so each column gets a leaf or
		// is explicitly skipped.
		Set<String> mappedColumnNames = tableInfo.getColumnInfoMap().keySet();
		boolean isContentsLoaded = tableContents.isPreLoaded();
		if (_logger.isDebugEnabled()) {
		    _logger.debug("Creating nodes for table <" + tableInfo.getLogicalName() + ">, which is configured to load at startup: <" + tableInfo.getIsPreLoad() + ">, and it is actually loaded? <" + isContentsLoaded + ">");
		}
		
		for (String colName : mappedColumnNames) {
			if (_logger.isDebugEnabled()) {
			    _logger.debug(MiscellaneousUtils.concatenateStrings(new String[]{"Loading values for column ", colName, " in table ", tableInfo.getLogicalName()}));
			}
			InteractDataType colType = getType(tableInfo, colName);
			String colNodeName = baseName + colName;
			// Contents that are not loaded produce a leaf with no values, which marks it for lazy
			// loading later.
			if (!isContentsLoaded) {
				if (_logger.isDebugEnabled()) {
				    _logger.debug(MiscellaneousUtils.concatenateStrings(new String[]{"Column ", colName, " in table ", tableInfo.getLogicalName(), " is not loaded, creating a placeholder node"}));
				}
				// Create an empty leaf node
				SessionDataUtils.createLeafNode(tblNode, colNodeName, colType);
			}
			else {
			    List<Object> colValues = null;
			    // Loaded contents that hold no data leave colValues null for every column.
			    if ( tableContents.containsValue() == false ) {
			    	if ( _logger.isDebugEnabled() ) { 
			    		_logger.debug( "Column <" + colName + "> does not have values in table <" + tableInfo.getLogicalName()+ ">");
			    	}
			    } else {
			    	colValues = tableContents.getColumnValue(colName);
			    }
			    
			    // A base table column with no values gets no leaf at all, while a dimension column
			    // still gets a leaf with its null or empty list.
			    if (tableContents instanceof BaseTableContents && (colValues == null || colValues.isEmpty())) {
		   			if ( _logger.isInfoEnabled())
		   				_logger.info("Empty base table field " + colName + " for audience " + audienceId + " - skipped");
		   			continue;
		   	    }
			    	
				SessionDataUtils.createLeafNode(tblNode, colNodeName, colType, colValues);
			}
		}
	}
	
	/**
	 * Maps the stored column type code to a session type: 1 gives String, 2 and 4 give Double, 3
	 * gives Date, and any other code or an unmapped column gives null.
	 */
	private static InteractDataType getType(TableInfo tableInfo, String columnName) {
		ColumnInfo columnInfo = tableInfo.getColumnInfo(columnName);
		InteractDataType type = null;
		if (columnInfo != null) {
			final int columnType = columnInfo.getColumnType();
			switch (columnType) {
			case 1:
				type = InteractDataType.String;
				break;
			case 2:
			case 4:
				type = InteractDataType.Double;
				break;
			case 3:
				type = InteractDataType.Date;
				break;
			default:
			}
		}
		return type;
	}
     
     /**
      * Fills tblNode for one table and then recurses into its dimension tables, each time
      * extending baseName with the table name and a dot. For example "" becomes "Accounts." and
      * then "Accounts.Txns.", so leaf names carry the full table path.
      */
     private static void createTreeForTableContents(
 			String baseName, IAudienceID audienceId, ISessionDataNonLeafNode tblNode, TableContents tableContents) {
     	TableInfo tableInfo = tableContents.getTableInfo();
 		boolean isLoaded = tableContents.isPreLoaded();
  		// The node's status is set from the contents before any leaves are created, so it always
  		// matches what the branches below build.
  		SessionDataUtils.setLoadingStatus(tblNode, isLoaded);
		Set<String> columnNames = tableInfo.getColumnInfoMap().keySet();
		long ts1, ts2, ts3;
		ts1 = System.currentTimeMillis();
		
		// Base tables, and all tables when join info is off, take the simple path; only loaded
		// dimension contents are regrouped by join key.
		if (!includeJoinInfo || tableContents.getTableInfo().getIsBaseTable()) {
			createLeafNodesWithoutJoinInfo(baseName, audienceId, tblNode, tableContents);
			ts2 = System.currentTimeMillis();
			APIDetailStatsBean.getInstance().logMetrics("datasource.createLeafNodeNoJoin", MonitoringStatElementType.CounterAndExecTime, ts2-ts1);
		}
		else if (!isLoaded) {
			for (String colName : columnNames) {
				InteractDataType colType = getType(tableInfo, colName);
				// Create an empty leaf node
				SessionDataUtils.createLeafNode(tblNode, baseName + colName, colType);
			}
		}
		else if (tableContents instanceof DimensionTableContents) {
			// Join key column names
			Set<String> keyColumnSet = tableInfo.getParentTableNameToJoinInfoMap().values().iterator().next().getFieldToJoinFieldMap().keySet();
			// Use a temporary map to hold the values, keyed by column name. The values in this map will be a map keyed by ValueAssociationKey
			Map<String, Map<ValueAssociationKey, List<Object>>> valuesByColumnMap = new HashMap<String, Map<ValueAssociationKey, List<Object>>>(columnNames.size());
			// Initialize the map with empty values
			for (String colName : columnNames) {
				// Pre-seeding gives every mapped column a leaf, even one that no row supplies
				// values for.
				valuesByColumnMap.put(colName, new HashMap<ValueAssociationKey, List<Object>>());
			}

			DimensionTableContents dimTblContents = (DimensionTableContents)tableContents;
			// For each record
			for (JoinKey joinKey : dimTblContents.getJoinKeys()) {
				ColumnValues colValues = dimTblContents.getRowData(joinKey);
				for (Map.Entry<String, List<Object>> entry : colValues.getColumnValuesMap().entrySet()) {
					String colName = entry.getKey();
					// We must capture two things:
					// First, what is the value
					// Second, what is the join info
					Map<ValueAssociationKey, List<Object>> valuesByJoinKeyMap = valuesByColumnMap.get(colName);
					// Covers columns that appear in row data but are not in the mapped column set.
					if (valuesByJoinKeyMap == null) {
						valuesByJoinKeyMap = new HashMap<ValueAssociationKey, List<Object>>();
						valuesByColumnMap.put(colName, valuesByJoinKeyMap);
					}
					// Get the value list from the second map and merge our list
					ValueAssociationKey key = createValueKeyFromJoinKey(keyColumnSet, joinKey);
					List<Object> values = valuesByJoinKeyMap.get(key);
					if (values == null) {
						values = new ArrayList<Object>();
						valuesByJoinKeyMap.put(key, values);
					}
					mergeListWithoutDupe(values, entry.getValue());
				}
			}
			ts2 = System.currentTimeMillis();
			APIDetailStatsBean.getInstance().logMetrics("datasource.reorganizeJoinInfo", MonitoringStatElementType.CounterAndExecTime, ts2-ts1);
			for (Map.Entry<String, Map<ValueAssociationKey, List<Object>>> entry : valuesByColumnMap.entrySet()) {
				String columnName = entry.getKey();
				InteractDataType colType = getType(tableInfo, columnName);
				SessionDataUtils.createLeafNodeWithJoinInfo(tblNode, baseName + columnName, colType, entry.getValue());
			}
			ts3 = System.currentTimeMillis();
			APIDetailStatsBean.getInstance().logMetrics("datasource.createLeafNodeJoin", MonitoringStatElementType.CounterAndExecTime, ts3-ts2);
		}
		
		// Loaded dimension tables are rebuilt from the new contents; the rest are taken over from
		// the current session tree.
		Set<String> loadedDimTableNames = tableContents.getDimensionTableNames();
		Set<String> allDimTableNames = tableInfo.getDimensionTableNames();
		// Note that we have to iterate over the TableInfo's table names because lazy-loading of values potentially may cause them
		// to be available, and we need to merge that in, too.
		for (String dimTblName : allDimTableNames) {
			// if the dimension table has been loaded, process it
			if (loadedDimTableNames.contains(dimTblName)) {
				DimensionTableContents dimTblContents = tableContents.getDimensionTableValues(dimTblName);
				// A new child node replaces the old dimension subtree, and its status is set from
				// the dimension contents before recursing.
				ISessionDataNonLeafNode dimTblNode = SessionDataUtils.createNonLeafNode(tblNode, dimTblName);
				SessionDataUtils.setLoadingStatus(dimTblNode, dimTblContents.isPreLoaded());
				// Recursive call to process the dimension table(s)
				createTreeForTableContents(baseName + dimTblName + ".", audienceId, dimTblNode, dimTblContents);
			}
			// Otherwise, copy the existing one into place (hopefully).
			else {
				// If the dimension table is _not_ loaded, find its contents in the current session (if possible) and move it into place.
				ISessionDataNode dimTblNode = SessionDataUtils.getRoot(tblNode).getChild(baseName + dimTblName);
				tblNode.addOrReplaceChild(dimTblNode);
			}
		}
	}

	/**
	 * Every element of other is appended either way, so the list always grows by other's size; the
	 * branches differ only in which instance is stored. For example, base [a] with other [a', b],
	 * where a' equals a, gives [a, a, b] in the default branch but [a, a', b] when keepDupe is on.
	 */
	private static void mergeListWithoutDupe(List<Object> base, List<Object> other) {
		// A null list on either side makes the merge do nothing.
		if (base == null || other == null)
			return;
		
		if (keepDupe) {
			base.addAll(other);
		}
		else {
			for (Object o : other) {
				// indexOf uses equals, so an equal but distinct object is swapped for the instance
				// already stored.
				int idx = base.indexOf(o);
				// If it isn't already present, just add it
				if (idx < 0) {
					base.add(o);
				}
				else {
					// If the object does exist, add in the /same object in the base list/
					// That makes sure join info is accurate
					base.add(base.get(idx));
				}
			}
		}
	}
	
	/**
	 * Pairs key column names with the join key's components by position, so the set's iteration
	 * order must match the order of getKeyComponents; a key with fewer components than names fails
	 * on get.
	 */
	private static ValueAssociationKey createValueKeyFromJoinKey(Set<String> keyColumnSet, JoinKey joinKey) {
		ValueAssociationKey key = new ValueAssociationKey(keyColumnSet.size());
		List<Object> keyValues = joinKey.getKeyComponents();
		int idx = 0;
		for (String keyName : keyColumnSet) {
			key.addKeyComponent(keyName, keyValues.get(idx));
			idx++;
		}
		return key;
	}
}
