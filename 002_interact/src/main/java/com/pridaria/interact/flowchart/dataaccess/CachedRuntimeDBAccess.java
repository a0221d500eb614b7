package com.pridaria.interact.flowchart.dataaccess;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.datamodel.baseimpl.interact.BaseTableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.ColumnInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.DimensionTableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.JoinInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableMappingInfo;
import com.pridaria.interact.configuration.ConfigurationSettingsHolder;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.session.ISessionDataLeafNode;
import com.pridaria.interact.session.ISessionDataNode;
import com.pridaria.interact.session.ISessionDataNonLeafNode;
import com.pridaria.interact.session.InteractSessionData;
import com.pridaria.interact.session.ValueAssociationKey;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.util.CommonDataCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Class to retrieve column values for both input and output. The value of the columns will be cache as they are requested.
 */
public class CachedRuntimeDBAccess implements IRuntimeDBAccess,  ICachedRuntimeDBAccess {

    /**
     * Logger for this class.
     */
    private static InteractLogger _logger = InteractLogger
            .getLogger(CachedRuntimeDBAccess.class);

    private TableMappingInfo tableMappingInfo;

    private DataSourceConfig dataSourceConfig;
    
    private CachedRuntimeDBAccess() {
    	// Please use createCachedRuntimeDBAccess to construct the instance
    }
    
    /**
     * Factory method to create a new instance of {@code CachedRuntimeDBAccess}.
     * 
     * @param tableMappingInfo The {@code TableMappingInfo}.
     * @param dataSourceConfig The {@code DataSourceConfig}.
     * @return The newly created instance of {@code CachedRuntimeDBaccess}.
     */
    public static CachedRuntimeDBAccess createCachedRuntimeDBAccess(TableMappingInfo tableMappingInfo, DataSourceConfig dataSourceConfig) {
    	CachedRuntimeDBAccess cachedRuntimeDBAccess = new CachedRuntimeDBAccess();
    	cachedRuntimeDBAccess.tableMappingInfo = tableMappingInfo;
    	cachedRuntimeDBAccess.dataSourceConfig = dataSourceConfig;
    	return cachedRuntimeDBAccess;
    }
    
    /**
     * Creates a new instance using the production or the test data source config.
     * @param tableMappingInfo The {@code TableMappingInfo}.
     * @param isProdRun Whether the production data source config is used.
     * @return The newly created instance of {@code CachedRuntimeDBaccess}.
     */
    public static CachedRuntimeDBAccess createCachedRuntimeDBAccess(TableMappingInfo tableMappingInfo, boolean isProdRun) {
    	return createCachedRuntimeDBAccess(tableMappingInfo, createDataSourceConfig(isProdRun));
    }
    
    private static DataSourceConfig createDataSourceConfig(boolean isProdRun) {
    	ConfigurationSettingsHolder.ConfigurationSettings holder = ConfigurationSettingsHolder.getSettings();
    	return isProdRun? holder.getProdDsConfig():holder.getTestDsConfig();
    }

    /**
     * Check if columnName is a valid column names based on baseTableInfo.
     * Using this method, a column name is considered valid if it exists in the same table, or in one
     * level away join tables to the table that contains columnName.
     * 
     * @param columnName The column name whose validity is tested.
     * @param availableTables nothing to do
     * @return {@code true} if the column exists, {@code false} otherwise.
     */
    @Override
    public boolean isValidColumnName(String columnName, List<String> availableTables) {
    	StringBuilder sb = new StringBuilder();
    	if (_logger.isTraceEnabled()) {
    		sb.append("[isValidColumnName] Column name        : " + columnName + "\n");
    	}

        if (columnName == null || columnName.length() == 0) {
            return false;
        }
        String profileTable = tableMappingInfo.getProfileTableName();
        String[] components = CommonDataCache.getPropertyNameComponents(columnName);
        TableInfo lastTableInfo = tableMappingInfo.getTableInfo(profileTable);
        int length = components.length;
        if (_logger.isTraceEnabled()) {
    		sb.append("[isValidColumnName] Profile table       : " + profileTable + "\n");
    		sb.append("[isValidColumnName] Number of components: " + length + "\n");
    		sb.append("[isValidColumnName] Components:\n");
        	for (String component : components) {
            	sb.append(component + "\n");
        	}
        }
        outsideLoop:
        // Go through the components while they match the dimension tables.
        for (int i = 0; i < length - 1; i++) {
            String tableName = components[i];
            // Skip if it is the profile table name
            if (i == 0 && tableName.equals(profileTable)) {
                continue;
            }
            // If the table name is not found in the dimension table list then the column is not valid.
            if (!lastTableInfo.getDimensionTableNames().contains(tableName)) {
            	if (_logger.isTraceEnabled()) {
            		sb.append("[isValidColumnName] lastTableInfo == null\n");            		
            	}

            	lastTableInfo = null;
                break outsideLoop;
            }

            lastTableInfo = tableMappingInfo.getTableInfo(tableName);
        }
        // Get column information only if we have a valid table info
        ColumnInfo columnInfo = null;
        if (lastTableInfo != null) {
            columnInfo = lastTableInfo.getColumnInfo(components[length - 1]);
        }
        if (_logger.isTraceEnabled()) {
        	if (columnInfo != null) {
        		sb.append("[isValidColumnName] Column information - Column name: " + columnInfo.getPhysicalColumnName() + "\n");
        	} else {
        		sb.append("[isValidColumnName] Column information - Column name: null\n");
        	}
        	_logger.trace(sb.toString());
        }
        
        return columnInfo != null;
    }

    /**
     * Checks if a specified column is in the specified table.
     *
     * @param columnName - name of the column to look for. It should be a simple name
     * (no dotted syntax).
     * @param tableName - name of the table to check.
     * @return If the column is in the table, returns true else false.
     */
    @Override
    public boolean isColumnInTable(String columnName, String tableName) {

        boolean retVal = false;
        StringBuilder sb = new StringBuilder();
        if ( _logger.isTraceEnabled()) {
        	sb.append("[isColumnInTable] columnName: " + columnName + "\n");
        	sb.append("[isColumnInTable] tableName : " + tableName + "\n");
        }
        if ((tableName != null) && (tableMappingInfo != null)) {
        	// Table names are looked up lower-cased here, unlike isValidColumnName.
        	TableInfo tableInfo = tableMappingInfo.getTableInfo(tableName.toLowerCase());
        	if (tableInfo != null) {
        		// If table exists, check if the column exists
                int lastDot =  columnName.lastIndexOf('.');

                // If there is dot in the column name, then remove it.
                if (lastDot != -1) {
                    columnName = columnName.substring(lastDot + 1, columnName.length());
                }

                retVal = tableInfo.getColumnInfo(columnName) != null;
            	if (_logger.isTraceEnabled()) {
            		sb.append("[isColumnInTable] tableInfo is not null\n");
                	sb.append("[isColumnInTable] lastDot   : " + lastDot + "\n");
                	sb.append("[isColumnInTable] columnName: " + columnName + "\n");
            	} else if (_logger.isTraceEnabled()) {
            		sb.append("[isColumnInTable] tableInfo is null\n");
            	}
        	}
        	if (_logger.isTraceEnabled()) {
        		sb.append("[isColumnInTable] retVal: " + retVal + "\n");
        		_logger.trace(sb.toString());
        	}
        	return retVal;
        } else if (_logger.isTraceEnabled()) {
        	if (tableMappingInfo == null) {
        		sb.append("[isColumnInTable] 'tableMappingInfo' is null\n");
        	} else {
        		sb.append("[isColumnInTable] 'tableMappingInfo' is not null\n");
        	}
        	_logger.trace(sb.toString());
        }
        return false;
    }

    /**
     * Retrieve all values for specified properties for one audience
     *
     * @param columnNames names to look for
     * @param audienceId the id of the audience
     * @param sessionData state of the treatment
     * @param availableTables nothing to do
     * @param isForOutput If include any columns from joined table or not.

     * @return Map where key is name of the property , value is list of values
     * @throws SystemException 
     */
    @Override
    public Map<String, List<Object>> getColumnValues(Set<String> columnNames, IAudienceID audienceId,
            IInteractSessionData sessionData, List<String> availableTables, boolean isForOutput) throws SystemException {

        ColumnValues columnValues = new ColumnValues();
        if ((columnNames == null) || (columnNames.size() == 0)) {
            return columnValues.getColumnValuesMap();
        }

        String profileTable = tableMappingInfo.getProfileTableName();

        // Map of column names to fully qualified column names
        Map<String, String> columnNameToInternalNameMap = new HashMap<String, String>();
        for (String columnName : columnNames) {
            columnNameToInternalNameMap.put(columnName, getFullyQualifiedColumnName(columnName, profileTable));
        }

        Map<String, Set<String>> tableToColumnsToRetrieveMap = getColumnsToRetrieve(columnNameToInternalNameMap.values());

        ColumnValues joinColumnValues = getJoinedValues(tableToColumnsToRetrieveMap, audienceId, sessionData, isForOutput);

        for (String columnName : columnNames) {
            String fullyQualifiedColumnName = columnNameToInternalNameMap.get(columnName);
            columnValues.addColumnData(columnName, joinColumnValues.getColumnData(fullyQualifiedColumnName));
        }

        return columnValues.getColumnValuesMap();
    }

    /**
     * Create BaseTableContents which can hold profile data loaded from DB.
     *
     * @param audienceId The ID of this audience.
     *
     * @return The profile table that contains data.
     * @throws SystemException 
     */
    @Override
    public BaseTableContents initializeProfileHierarchy(IAudienceID audienceId) throws SystemException
    {
        String profileTable = tableMappingInfo.getProfileTableName();
        BaseTableInfo profileTableInfo = null;

        // Starting with the base table, pre-load values.
        Stack<String> tablesToProcess = new Stack<String>();
        tablesToProcess.add(profileTable);

        BaseTableContents profileTableContents = null;

        // Map needed in order to get parent
        Map<String, TableContents> tableNameToTableContentsMap = new HashMap<String, TableContents>();

        // While we have tables to process
        while (tablesToProcess.size() > 0) {
            String tableName = tablesToProcess.pop();
            TableInfo tableInfo = tableMappingInfo.getTableInfo(tableName);

            TableContents tableContents = null;
            
            // If the table is set to be pre-load on server start- up then retrieve the
            // contents.  Else just create the empty class.
            boolean loadOnStartup = tableInfo.getIsPreLoad();
            // The base table is popped first because it is pushed alone, so profileTableInfo is
            // set before any dimension table is loaded.
            if (tableInfo.getIsBaseTable()) {
            	// We're dealing with the base table
            	tableContents = profileTableContents = createEmptyBaseContents(tableInfo);
                if (loadOnStartup) {
                    // Retrieve the actual data
                    loadProfileTable(profileTableContents, audienceId);
                }
                // Cast as a base table info so it can be passed to the loadDimensionTable method.
                profileTableInfo = (BaseTableInfo)tableInfo;
            } else {
            	// We're dealing with a dimension table

                DimensionTableContents dimensionTableContents = createEmptyDimensionContents(tableInfo);
				if (loadOnStartup) {                
					// Retrieve the actual data
	                Map<String, DimensionTableInfo> tableNameToChildTableInfoMap = createTableNameToChildTableInfoMap((DimensionTableInfo)tableInfo);
	                loadDimensionTable(dimensionTableContents, profileTableInfo, audienceId, tableNameToChildTableInfoMap);
				}
				tableContents = dimensionTableContents;
            }
            
            // Push node's children on the stack
            tablesToProcess.addAll(tableInfo.getDimensionTableNames());
            // Add the table contents to it's parent's map of child table contents.
            JoinInfo parentJoinInfo = getParentJoinInfo(tableInfo);
            if (parentJoinInfo != null) {
            	TableContents parentTableContents = tableNameToTableContentsMap.get(parentJoinInfo.getJoinTableName());
                // The parent lookup cannot miss, since the parent was processed before the child
                // was pushed.
                parentTableContents.setDimensionTableContents(tableName, (DimensionTableContents)tableContents);
            }
            tableNameToTableContentsMap.put(tableName, tableContents);
        }

        return profileTableContents;
    }
    
    /**
     * Get the JoinInfo object from the parent to this dimension table.
     * If the table is base table (profile) then this will return null since there is no parent.
     */
    private JoinInfo getParentJoinInfo(TableInfo tableInfo) {            	
        JoinInfo joinInfo = null;
    	if (tableInfo instanceof DimensionTableInfo) {
    		// Only the first parent join is used; a dimension table is expected to have exactly
    		// one parent, and an empty map throws NoSuchElementException.
    		joinInfo = ((DimensionTableInfo)tableInfo).getParentTableNameToJoinInfoMap().values().iterator().next();
    	}
    	return joinInfo;
    }

    /**
     * {@inheritDoc}
     */
    public BaseTableContents loadProfileTable(BaseTableInfo tableInfo, IAudienceID audienceId) throws SystemException {
    	if (_logger.isDebugEnabled()) {
    		StringBuilder sb = new StringBuilder();
    		if (tableInfo == null) {
    			sb.append("[loadProfileTable(BTI, AID)] tableInfo is null\n");
			} else {
				sb.append("[loadProfileTable(BTI, AID)] tableInfo is not null\n");
				sb.append("[loadProfileTable(BTI, AID)] Physical table name: " + tableInfo.getPhysicalName() + "\n");
			}
			_logger.trace(sb.toString());
		}

        // Only interested in the profile table
        BaseTableContents tableContents = createEmptyBaseContents(tableInfo);
        loadProfileTable(tableContents, audienceId);
        return tableContents;
	}

    /**
     * {@inheritDoc}
     */
	public DimensionTableContents loadDimensionTable(DimensionTableInfo tableInfo, IAudienceID audienceId) throws SystemException {
		
        DimensionTableContents tableContents = createEmptyDimensionContents(tableInfo);

        BaseTableInfo profileTableInfo = (BaseTableInfo)tableMappingInfo.getProfileTableInfo();

        Map<String, DimensionTableInfo> tableNameToChildTableInfoMap = createTableNameToChildTableInfoMap(tableInfo);
        
        // Get the table's values
        loadDimensionTable(tableContents, profileTableInfo, audienceId, tableNameToChildTableInfoMap);

		return tableContents;
	}

    private BaseTableContents createEmptyBaseContents(TableInfo tableInfo) {
        BaseTableContents tableContents = new BaseTableContents();
        setEmptyContent(tableContents, tableInfo);
        return tableContents;
    }
    
    private DimensionTableContents createEmptyDimensionContents(TableInfo tableInfo) {
        DimensionTableContents tableContents = new DimensionTableContents();
        setEmptyContent(tableContents, tableInfo);
        return tableContents;
    }

    private void setEmptyContent(TableContents tableContents, TableInfo tableInfo) {
    	tableContents.setTableInfo(tableInfo);
    	tableContents.setPreLoaded(false);
    	tableContents.setErrorDuringLoading(false);
    }
    
    /**
     * Creates a map of each table's name to the dimension table info of its child.
     * The profileInfo is considered the start and is not included in the returned map.
     */
    private Map<String, DimensionTableInfo> createTableNameToChildTableInfoMap(
			DimensionTableInfo tableInfo) {
        Map<String, DimensionTableInfo> tableNameToChildTableInfoMap = new HashMap<String, DimensionTableInfo>();
        TableInfo currentTableInfo = tableInfo;
        // Walks up from this table to the profile table, mapping each parent's name to the child
        // on the path; e.g. profile→A→B for B gives {A:B, profile:A}.
        String parentTable = getParentJoinInfo(tableInfo).getJoinTableName();
        do {
        	tableNameToChildTableInfoMap.put(parentTable, (DimensionTableInfo)currentTableInfo);
        	currentTableInfo = tableMappingInfo.getTableInfo(parentTable);
        	JoinInfo parentJoinInfo = getParentJoinInfo(currentTableInfo);
        	// The loop stops at the base table, which has no parent join.
        	parentTable = parentJoinInfo == null ? null : parentJoinInfo.getJoinTableName();
        } while (parentTable != null);
        return tableNameToChildTableInfoMap;
	}
    
    /**
     * Read profile table from data source.
     * 
     * @throws SystemException 
     */
    private void loadProfileTable(BaseTableContents tableContents, IAudienceID audienceId) throws SystemException {
        // Map where the tables data will be stored
        BaseTableInfo tableInfo = (BaseTableInfo)tableContents.getTableInfo();
        String physicalTableName = tableInfo.getPhysicalName();
        List<Map<String, Object>> list = null;
        if (_logger.isDebugEnabled()) {
            _logger.trace("[loadProfileTable(BTC, AID)] Physical table name: " + tableInfo.getPhysicalName() + "\n");
        }
        IFlowchartRuntimeDAO flowchartRuntimeDAO = DAOFactory.getFlowchartRuntimeDAO();
        list = flowchartRuntimeDAO.getProfileTableColumnValues(dataSourceConfig, tableInfo, audienceId);
        // Marked preloaded even when no row is found, so an empty profile is not queried again.
        tableContents.setPreLoaded(true);
        // If we do not have data for this profile record.
        if ((list == null) || ((list.size()) == 0)) {
            return;
        }
        
        // Only the first row is used when the profile query returns more than one.
        if (list.size() > 1) {
            _logger.warn("Profile record return more than one row for: " + physicalTableName + ": " + audienceId);
        }
        for (Map.Entry<String, Object> entry : list.get(0).entrySet()) {
        	tableContents.addRowData(entry.getKey(), entry.getValue());
        }

        _logger.debug("Loaded profile table " + tableInfo.getLogicalName() + " for audience id " + audienceId.toString());
    }

    /** 
     * Load values for the dimension table.
     */
    private void loadDimensionTable(DimensionTableContents tableContents, BaseTableInfo profileTableInfo, IAudienceID audienceId, 
    		Map<String, DimensionTableInfo> tableNameToChildTableInfoMap) throws SystemException {
    	
        DimensionTableInfo tableInfo = (DimensionTableInfo)tableContents.getTableInfo();
        tableContents.setTableInfo(tableInfo);
        
        IFlowchartRuntimeDAO flowchartRuntimeDAO = DAOFactory.getFlowchartRuntimeDAO();
        List<Map<String, Object>> columnValues = 
            flowchartRuntimeDAO.getDimensionTableColumnValues(dataSourceConfig, 
                    											   tableInfo,
                    											   profileTableInfo, 
                    											   audienceId,
                    											   tableNameToChildTableInfoMap);

        Map<String, String> joinInfoWithParent = getParentJoinInfo(tableInfo).getFieldToJoinFieldMap();
        for (Map<String, Object> columnValueMap : columnValues) {
            boolean skipRow = false;
            JoinKey joinKey = new JoinKey();
            // Create a join key based on the column's values
            for (String joinColumnName : joinInfoWithParent.keySet()) {
            	// Rows missing any join column cannot be keyed and are dropped.
            	if (!columnValueMap.containsKey(joinColumnName)) {
            		// Indicate that this row needs to be skipped.
            		skipRow = true;
					break;
            	}
            	Object joinColumnValue = columnValueMap.get(joinColumnName);
				joinKey.addKeyComponent(joinColumnValue);
            }

            if (!skipRow) {
	            // Rows with the same join key are handed to setRowData one after another; how
	            // duplicates combine is decided by DimensionTableContents.
	            tableContents.setRowData(joinKey, columnValueMap);
            }
        }

        tableContents.setPreLoaded(true);

        _logger.debug("Loaded dimension table " + tableInfo.getLogicalName() + " for audience id " + audienceId.toString());
    }

    private String getFullyQualifiedColumnName(String columnName, String profileTable) {
        String fullyQualifiedColumnName = columnName;
        // Names not already starting with the profile table are prefixed, e.g. "dim.col" becomes
        // "profile.dim.col" and "profile.col" is kept.
        if (!columnName.startsWith(profileTable + ".")) {
            fullyQualifiedColumnName = profileTable + "." + columnName;
        }
        return fullyQualifiedColumnName;
    }

    /**
     * Retrieve a map where a key is a table name and value is column names for that table.
     * @param fullyQualifiedColums Fully qualified column names
     * @return Map where a key is a table name and value is column names for that table.
     */
    private Map<String, Set<String>> getColumnsToRetrieve(Collection<String> fullyQualifiedColums) {
        Map<String, Set<String>> tableToColumnsToRetrieveMap = new HashMap<String, Set<String>>();

        for (String fullyQualifiedColumName : fullyQualifiedColums) {
            String[] components = fullyQualifiedColumName.split("\\.");
            
            int length = components.length;
            // The last two dotted parts give the table and column, so deeper paths map to their
            // innermost table; a name without a dot throws ArrayIndexOutOfBoundsException.
            String tableName = components[length - 2];
            String tableColumnName = components[length - 1];
            TableInfo tableInfo = tableMappingInfo.getTableInfo(tableName);

            // add column
            addColumnToTable(tableToColumnsToRetrieveMap, tableName, tableColumnName);
            
            // Join columns of every ancestor are requested too, so createJoinKeys can find the
            // parent values it needs.
            addJoinColumnsFromParent(tableInfo, tableToColumnsToRetrieveMap);
     
        }
        return tableToColumnsToRetrieveMap;
    }

	private void addJoinColumnsFromParent(TableInfo tableInfo, Map<String, Set<String>> tableToColumnsToRetrieveMap) {
		// Also add the join columns from the parent table.
		JoinInfo parentJoinInfo = getParentJoinInfo(tableInfo);
		if (parentJoinInfo != null) {
			Map<String, String> parentJoinMap = parentJoinInfo.getFieldToJoinFieldMap();
			String parentTable = getParentJoinInfo(tableInfo).getJoinTableName();
			for (String parentTableColumn : parentJoinMap.values()) {
				addColumnToTable(tableToColumnsToRetrieveMap, parentTable, parentTableColumn);
			}
			
			TableInfo parentTableInfo = tableMappingInfo.getTableInfo(parentTable);
			addJoinColumnsFromParent(parentTableInfo, tableToColumnsToRetrieveMap);
		}
	}
    
    /**
     * Adds the column name to the list of columns to retrieve from the table name.
     */
    private void addColumnToTable(Map<String, Set<String>> tableToColumnsToRetrieveMap,
			String tableName, String tableColumnName) {
        if (tableToColumnsToRetrieveMap.containsKey(tableName) == false) {
        	tableToColumnsToRetrieveMap.put(tableName, new HashSet<String>());
        }
        Set<String> columnsFromTable = tableToColumnsToRetrieveMap.get(tableName);
        // Column names are stored lower-cased, so lookups in the table contents must use lower
        // case.
        columnsFromTable.add(tableColumnName.toLowerCase());
	}

    /**
     * Builds the table contents from the session data and joins the column values,
     * lazily loading dimension tables where needed.
     * @param tableToColumnsToRetrieveMap
     * @param audienceId
     * @param sessionData
     * @param isForOutput
     * @return
     * @throws SystemException 
     */
    private ColumnValues getJoinedValues(
    		Map<String, Set<String>> tableToColumnsToRetrieveMap, 
    		IAudienceID audienceId,  
    		IInteractSessionData sessionData,
    		boolean isForOutput) throws SystemException {
    	
    	Map<String, TableContents> tableContentsMap = buildTableContentsFromSessionDataNodes((InteractSessionData) sessionData, tableToColumnsToRetrieveMap);
        
        // Retrieve and join all the data and return in.
    	String profileTable = tableMappingInfo.getProfileTableName();
        ColumnValues joinedValues = retrieveAndJoin(profileTable, "", null, tableContentsMap, isForOutput, tableToColumnsToRetrieveMap, audienceId);

    	return joinedValues;
    }

    /**
     *
     * @param tableName The current table to retrieve and join.
     * @param parentPrefix The fully qualified name of this table's parent
     * @param previousJoinedValues The previous joined values
     * @param tableContentsMap A map where the table's name maps to it's contents.
     * @param isForOutput
     * @param tableToColumnsToRetrieveMap
     * @param audienceId 
     * @return The joined table's values as a ColumnValues class.
     * @throws SystemException 
     */
	private ColumnValues retrieveAndJoin(
			String tableName, 
			String parentPrefix,
			ColumnValues previousJoinedValues, 
			Map<String, TableContents> tableContentsMap, 
			boolean isForOutput, 
			Map<String, Set<String>> tableToColumnsToRetrieveMap,
			IAudienceID audienceId) throws SystemException 
	{
		if (_logger.isDebugEnabled() )
		{
			_logger.debug("In retrieveAndJoin TableName: " + tableName );
		}
		
		ColumnValues newJoinedValues = previousJoinedValues;

		// A table with no requested columns is skipped along with its whole subtree, and the
		// previous values are passed on unchanged.
		if (tableToColumnsToRetrieveMap.containsKey(tableName)) {
			newJoinedValues = new ColumnValues();
			TableInfo tableInfo = tableMappingInfo.getTableInfo(tableName);
			TableContents tableContents = tableContentsMap.get(tableName);
			if( _logger.isDebugEnabled() )
			{
				_logger.debug("In retrieveAndJoin TableName=> " + tableName + " \n "
						+ "TableContents =>" + tableContents + "\n"
						+ "TableInfo =>" + tableInfo);
			}
			// No contents for this table
			if (tableContents == null) {
				// A requested table with no contents is skipped along with its children, and the
				// values joined so far are passed on; only the profile table gives empty values.
				return previousJoinedValues == null ? newJoinedValues : previousJoinedValues;
			}
			// Lazy load the table info if necessary
			if((!tableContents.isPreLoaded()) && (tableInfo instanceof DimensionTableInfo)) {
				// The freshly loaded contents replace the session-built ones for the rest of this
				// join, and also in the parent's map of children.
				tableContents = lazyLoadDimensionTable(tableContentsMap, (DimensionTableInfo)tableInfo, audienceId);
			}

			// The row count comes from the longest column of the previous values, and createJoinKeys
			// reads exactly that many values from each parent join column, so the parent join
			// columns are expected to have that length.
			int valuesSize = getValuesSize(previousJoinedValues);
			
			List<JoinKey> joinKeyList = createJoinKeys(previousJoinedValues, valuesSize, tableInfo, parentPrefix);
			
			// Column keys are built from the prefix chain, e.g. "profile." + "dim." + "col" gives
			// "profile.dim.col", matching the fully qualified names used by getColumnValues.
			String thisTablesPrefix = parentPrefix + tableName + ".";
			List<Integer> duplicationCounts = addThisTablesColumnValues(tableToColumnsToRetrieveMap.get(tableName), tableContents, newJoinedValues, 
					joinKeyList, thisTablesPrefix, isForOutput);
			
			// Must run after this table's values are added, because the duplication counts
			// computed there decide how many times each parent row is copied.
			addParentTableColumnValues(newJoinedValues, previousJoinedValues, duplicationCounts);
			
			// Retrieve through children
			for (String childTable : tableInfo.getDimensionTableNames()) {
				// Each child joins onto the result of the previous child, so sibling tables
				// multiply the rows in turn.
				newJoinedValues = retrieveAndJoin(childTable, thisTablesPrefix, newJoinedValues, tableContentsMap, isForOutput, 
						tableToColumnsToRetrieveMap, audienceId);
			}
		}

		return newJoinedValues;
	}

	private TableContents lazyLoadDimensionTable(Map<String, TableContents> tableContentsMap, 
			DimensionTableInfo tableInfo, IAudienceID audienceId) throws SystemException {
		
		// The parent must already be in tableContentsMap; otherwise setDimensionTableContents
		// below throws a NullPointerException.
		String parentTable = getParentJoinInfo(tableInfo).getJoinTableName();
		TableContents oldTableContents = tableContentsMap.get(tableInfo.getLogicalName());
		
		DimensionTableContents tableContents = loadDimensionTable(tableInfo, audienceId);
		// transfer existing child table contents to the new table
		for (String childName : oldTableContents.getDimensionTableNames()) {
			tableContents.setDimensionTableContents(childName, oldTableContents.getDimensionTableValues(childName));
		}
		
		// replace table contents in parent
		TableContents parentTableContents = tableContentsMap.get(parentTable);
		parentTableContents.setDimensionTableContents(tableInfo.getLogicalName(), tableContents);
		
		return tableContents;
	}
	
	private Map<String, TableContents> buildTableContentsFromSessionDataNodes(
			InteractSessionData sessionData, 
			Map<String, Set<String>> tableToColumnsToRetrieveMap) {
        Map<String, TableContents> tableContentsMap = new HashMap<String, TableContents>();
        
		String baseTblName = tableMappingInfo.getProfileTableName();
		TableInfo tblInfo = tableMappingInfo.getTableInfo(baseTblName);
		// Without a mapped profile table the map is empty, and retrieveAndJoin then returns empty
		// values.
		if (tblInfo == null) {
			return tableContentsMap;
		}
		
		BaseTableContents contents = new BaseTableContents();
		contents.setPreLoaded(true);
		contents.setTableInfo(tblInfo);
		
		Set<String> parameters = sessionData.getTopLevelParameterNames();
		for (String param : parameters) {
			ISessionDataNode node = sessionData.findLoadedNode(param, false);
			if (node instanceof ISessionDataNonLeafNode) {
				DimensionTableContents dimTblContents = buildDimTableContentsFromSessionDataNodes(sessionData, tableContentsMap, (ISessionDataNonLeafNode)node);
				if (dimTblContents != null) {
					contents.setDimensionTableContents(node.getName(), dimTblContents);
				}
			} else if (node instanceof ISessionDataLeafNode){
				// Profile leaf values are stored as one row under the top-level parameter name.
				Object value = ((ISessionDataLeafNode) node).getValues();
				contents.setRowData(param, value);
			}
		}
		
		tableContentsMap.put(tblInfo.getLogicalName(), contents);
		
		return tableContentsMap;
	}

	private String getShortName(ISessionDataNode node) {
		String shortName = node.getName();
		int pos = shortName.lastIndexOf(".");
		// With no dot, lastIndexOf gives -1 and the whole name is kept.
		shortName = shortName.substring(pos + 1);
		return shortName;
	}
	
	private DimensionTableContents buildDimTableContentsFromSessionDataNodes(
			InteractSessionData sessionData, 
			Map<String, TableContents> tableContentsMap,
			ISessionDataNonLeafNode dimTblNode) {
		String dimTblName = getShortName(dimTblNode);
		
		TableInfo tblInfo = tableMappingInfo.getTableInfo(dimTblName);
		if (tblInfo == null) {
			return null;
		}
		
		DimensionTableContents contents = new DimensionTableContents();
		contents.setPreLoaded(InteractSessionData.isNodeDataLoaded(dimTblNode));
		contents.setTableInfo(tblInfo);

		Collection<ISessionDataNode> childNodes = dimTblNode.getAllChildren();
		Map<ValueAssociationKey, Map<String, Object>> colValueMap = new HashMap<ValueAssociationKey, Map<String, Object>>();
		for (ISessionDataNode node : childNodes) {
			if (node instanceof ISessionDataNonLeafNode) {
				contents.setDimensionTableContents(node.getName(),
						buildDimTableContentsFromSessionDataNodes(sessionData, tableContentsMap, (ISessionDataNonLeafNode)node));
			} else if (node instanceof ISessionDataLeafNode) {
				// A leaf may resolve to a non-leaf in loaded data, in which case it is treated as
				// a nested dimension table.
				ISessionDataNode effectiveNode = sessionData.findLoadedNode(node.getName(), true);
				if (effectiveNode instanceof ISessionDataNonLeafNode) {
					contents.setDimensionTableContents(node.getName(),
							buildDimTableContentsFromSessionDataNodes(sessionData, tableContentsMap, (ISessionDataNonLeafNode)effectiveNode));
					continue;
				}
				ISessionDataLeafNode valueNode = (ISessionDataLeafNode)effectiveNode;
				String colName = getShortName(valueNode);
				Map<ValueAssociationKey, ? extends Collection<Object>> valuesForJoinKeys = ((ISessionDataLeafNode) node).getValuesBasedOnJoinKey();

				List<Object> realValues = valueNode.getValues();
				for (Map.Entry<ValueAssociationKey, ? extends Collection<Object>> entry : valuesForJoinKeys.entrySet()) {
					ValueAssociationKey joinKey = entry.getKey();
					
					// Per-join-key values are used only when the node resolves to itself;
					// otherwise every join key gets all the values of the resolved node.
					Collection<Object> values = node == valueNode ? entry.getValue(): realValues;

					Map<String, Object> valueMap = colValueMap.get(joinKey);
					if (valueMap == null) {
						valueMap = new HashMap<String, Object>();
						colValueMap.put(joinKey, valueMap);
					}
					
					@SuppressWarnings("unchecked")
					List<Object>objValues = (List<Object>) valueMap.get(colName);
					if (objValues == null) {
						objValues = new ArrayList<Object>();
						valueMap.put(colName, objValues);
					}
					// Values from leaves with the same short name and join key are appended to one
					// list.
					objValues.addAll(values);
				}
			}
		}
		
		// The key uses this table's own join columns in the map's key order, which must match the
		// order used by createJoinKeys.
		Set<String> keyColumnSet = getParentJoinInfo(tblInfo).getFieldToJoinFieldMap().keySet(); 
		for (Map.Entry<ValueAssociationKey, Map<String, Object>> entry : colValueMap.entrySet()) {
			JoinKey joinKey = buildJoinKeyFromValueKey(keyColumnSet, entry.getKey());
			contents.setRowData(joinKey, entry.getValue());
		}
		
		tableContentsMap.put(tblInfo.getLogicalName(), contents);
		
		return contents;
	}

	private JoinKey buildJoinKeyFromValueKey(Set<String> keyColumnSet, ValueAssociationKey key) {
            JoinKey jKey = new JoinKey();
            for (String keyCol : keyColumnSet) {
                    // A column missing from the value key adds whatever getComponentValue returns
                    // for it.
                    jKey.addKeyComponent(key.getComponentValue(keyCol));
            }
            return jKey;
    }

	/**
	 * Gets the number of row values of this ColumnValues, taken from its longest column, as
	 * addParentTableColumnValues pads the shorter ones. Returns 0 if any column has no data.
	 */
	private int getValuesSize(ColumnValues columnValues) {
		int valuesSize = 0;
		if (columnValues != null) {
			for (String columnName : columnValues.getColumns()) {
				List<Object> columnData = columnValues.getColumnData(columnName);
				if (columnData == null) {
					// A column with no data makes the size 0, which means no join keys are
					// created.
					valuesSize = 0;
					break;
				} else {
					valuesSize = Math.max(valuesSize, columnData.size());
				}
			}
		}

		return valuesSize;
	}

	/**
	 * Creates one join key per row, built from the parent's join column values.
	 * @param previousJoinedValues The previous joined values
	 * @param valuesSize The number of rows
	 * @param tableInfo The table to create the join keys for
	 * @param parentPrefix The fully qualified name of this table's parent
	 * @return The list of join keys.
	 */
    private List<JoinKey> createJoinKeys(
			ColumnValues previousJoinedValues, int valuesSize,
			TableInfo tableInfo, String parentPrefix) {

		List<JoinKey> joinKeyList = new ArrayList<JoinKey>(valuesSize);
		// Default join key to the size of the values.
		if (valuesSize == 0) {
			return joinKeyList;
		}

		for (int i = 0; i < valuesSize; i++) {
			joinKeyList.add(new JoinKey());
		}

		// Build up the join key to be associated with the data for this table
		JoinInfo parentJoinInfo = getParentJoinInfo(tableInfo);
		if (parentJoinInfo != null) {
			// If we have a parent then the join key is based on the column
			// values in the parent.
			Map<String, String> parentJoinMap = parentJoinInfo.getFieldToJoinFieldMap();
			// Key components are added in the iteration order of the join map's values, which has
			// to match the order used when the dimension rows were keyed from the same JoinInfo.
			for (String parentJoinColumnName : parentJoinMap.values()) {
				String fullyQualifiedParentJoinColumnName = parentPrefix + parentJoinColumnName; 
				List<Object> parentColumnJoinValues = previousJoinedValues.getColumnData(fullyQualifiedParentJoinColumnName);
				// The parent join column must already be in previousJoinedValues
				// (addJoinColumnsFromParent requests it); a missing column gives a null list here,
				// and a shorter list makes next() throw NoSuchElementException.
				Iterator<Object> iterator = parentColumnJoinValues.iterator();
				for (int i = 0; i < valuesSize; i++) {
					joinKeyList.get(i).addKeyComponent(iterator.next());
				}				
			}
		}

		return joinKeyList;
	}

	private List<Integer> addThisTablesColumnValues(
			Set<String> columnsToRetrieve, 
			TableContents tableContents, 
			ColumnValues newJoinedValues, 
			Collection<JoinKey> joinKeyList,
			String thisTablesPrefix, 
			boolean isForOutput) {

		int valuesSize = joinKeyList.size();
		TableInfo tableInfo = tableContents.getTableInfo();
		// Need to initialize all the column values before we add data to it or
		// the
		// first column may end up with a different list size than the rest of
		// the
		// columns.
		List<Integer> duplicationCounts = new ArrayList<Integer>(valuesSize);
		for (String columnName : columnsToRetrieve) {
			String fullyQualifiedColumnName = thisTablesPrefix + columnName;
			newJoinedValues.initializeColumnData(fullyQualifiedColumnName);
		}
		if (tableInfo.getIsBaseTable()) {
			for (String columnName : columnsToRetrieve) {
				// For the base table there is no join key; one count is stored per retrieved
				// column instead of per row.
				List<Object> columnValues = ((BaseTableContents) tableContents).getColumnValue(columnName);
				int duplicationCount = addColumnValues(newJoinedValues, columnName, columnValues, thisTablesPrefix);				
				duplicationCounts.add(duplicationCount);
			}
		} else {
			// Join type 1 is resolved by isForOutput: 3 keeps unmatched parent rows with nulls, 2
			// does not.
			int joinType = getJoinType(isForOutput, (DimensionTableInfo)tableInfo);
			for (JoinKey joinKey : joinKeyList) {
				int duplicationCount = 0;
				ColumnValues columnValues = ((DimensionTableContents) tableContents).getRowData(joinKey);
				for (String columnName : columnsToRetrieve) {
					
					String fullyQualifiedColumnName = thisTablesPrefix + columnName;
					// A join key with no matching row gives no values, which drops the parent row,
					// unless the join type is 3; then one null is added so the parent row is kept
					// once.
					if (columnValues == null) {
						if (joinType == 3) {
							duplicationCount = 1;
							newJoinedValues.addColumnData(fullyQualifiedColumnName, null);
						}
					} else {	
						// When several columns are retrieved, only the count of the last column is
						// kept, so all columns of a row are expected to hold the same number of
						// values.
						duplicationCount = addColumnValues(newJoinedValues, columnName, columnValues.getColumnData(columnName), thisTablesPrefix);						
					}
				}
				
				duplicationCounts.add(duplicationCount);
			}
		}
		return duplicationCounts;
	}

	/**
	 * Adds {@code columnValues} to {@code newJoinedValues}; nothing is added
	 * if {@code columnValues} is null.
	 * 
	 * @return The number of values added.
	 */
	private int addColumnValues(ColumnValues newJoinedValues, String columnName,
			List<Object> columnValues, String thisTablesPrefix) {
		int duplicationCount = 0;
		if (columnValues != null) {
			newJoinedValues.addColumnData(thisTablesPrefix + columnName, columnValues);
			duplicationCount = columnValues.size();
		}
		return duplicationCount;
	}

    /**
     * If value for JoinType is 1 returns 3 if isForOutput, 2 otherwise
     */
	private int getJoinType(boolean isForOutput, DimensionTableInfo tableInfo) {
        // getParentJoinInfo returns null for a non-dimension table, so this must only be called
        // with a table that has a parent.
        int joinType = getParentJoinInfo(tableInfo).getJoinType();
        if (joinType == 1) {
        	joinType = isForOutput ? 3 : 2;
        }
		return joinType;
	}
	
    /**
     * Copy values from the previous table onto this table. This is only done if there is a parent
     * (previousJoinedValues != null).
     * @param newJoinedValues
     * @param previousJoinedValues
     * @param duplicationCounts 
     */
    private void addParentTableColumnValues(
    		ColumnValues newJoinedValues, 
    		ColumnValues previousJoinedValues, 
    		List<Integer> duplicationCounts) {

    	// Must check to see if there were any values before we add to the current set.
    	// This must be done because we may store the values with null as it's value.
    	if (previousJoinedValues != null) {
        	// Find the max number of rows in the previous table
        	int maxRows = 0;
        	// The padding below works out to maxRows rows, so duplicationCounts must hold at least
        	// maxRows entries or get(i) throws.
        	for (List<Object> columnValues : previousJoinedValues.getColumnValuesMap().values()) {
        		if (maxRows < columnValues.size()) {
					maxRows = columnValues.size();
				}
        	}
        	for (Map.Entry<String, List<Object>> entry : previousJoinedValues.getColumnValuesMap().entrySet()) {
        		String columnName = entry.getKey();
        		newJoinedValues.initializeColumnData(columnName);
        		List<Object> columnValues = entry.getValue();
        		int i = 0;
        		// Row i of the previous values is repeated as many times as the matching join
        		// produced values, so parent columns stay aligned with this table's rows; e.g.
        		// counts [2,0,1] turn parent rows [a,b,c] into [a,a,c].
        		for (Object columnValue : columnValues) {
        			int duplicationCount = duplicationCounts.get(i);
        			for (int j = 0; j < duplicationCount; j++ ) {
						newJoinedValues.addColumnData(columnName, columnValue);
					}
        			i++;
        		}
        		
        		// Fill in with values from row 0 of old column values for this column where i is currently set,
        		// or with null for a column that has no values.
           		for (; i < maxRows; i++) {
            		int duplicationCount = duplicationCounts.get(i);
            			for (int j = 0; j < duplicationCount; j++ ) {
    						newJoinedValues.addColumnData(columnName, columnValues.isEmpty() ? null : columnValues.get(0));
    					}
        		}
        	}
    	}
    }

	@Override
	public TableInfo getMappedTable(String tableName) {
		return tableMappingInfo.getTableInfo(tableName);
	}

	@Override
	public List<String> getMappedTableNames() {
        // defensive copy - callers can't modify the data cache by modifying
        // the list returned by this method
        return new ArrayList<String>(tableMappingInfo.getTableNames());
	}
}
