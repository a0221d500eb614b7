/*
 * Resolves dotted table.column references against a map of logical table definitions and fetches
 * their values for flowchart evaluation, either straight from an audience ID or through the
 * flowchart runtime DAO. Each read path parses names with parseTableColumnNames, builds the
 * base-table and join structures the DAO needs, tries the audience-ID shortcut, and only then goes
 * to the database. Writes follow a similar route: output and test-run tables are described as
 * Table metadata, created through the DAO, then filled through setColumnsValues or addValues.
 * Every DAO call runs in a loop of at most two attempts, and handleRetryException decides after
 * each failure whether to try again. Lookups lower-case the table name before reading the mapping,
 * so the mapping is expected to be keyed in lower case.
 */
package com.pridaria.interact.flowchart.dataaccess;

import com.unica.campaign.core.datamodel.metadata.Column;
import com.unica.campaign.core.datamodel.metadata.Table;
import com.unica.campaign.core.datamodel.metadata.TableType;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.datamodel.baseimpl.interact.BaseTableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.ColumnInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.DimensionTableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableInfo;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.exceptions.FlowchartValidationException;
import com.pridaria.interact.flowchart.CellInfo;
import com.pridaria.interact.flowchart.Flowchart;
import com.pridaria.interact.flowchart.FlowchartResult;
import com.pridaria.interact.flowchart.FlowchartScheduler;
import com.pridaria.interact.flowchart.FlowchartUtil;
import com.pridaria.interact.flowchart.RunStat;
import com.pridaria.interact.flowchart.Segment;
import com.pridaria.interact.flowchart.dataaccess.jdbcImpl.QueryUtil;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.flowchart.macrolang.storedobjs.DerivedField;
import com.pridaria.interact.flowchart.testrun.TestRunConstants;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves both the flowchart and runtime access interfaces from one table mapping and one data
 * source configuration; apart from the static logger, these two fields are the only state an
 * instance holds.
 */
public class FlowchartRuntimeDBAccess implements IFlowchartDBAccess, IRuntimeDBAccess {

   
    /**
     * Used only to warn about failed DAO calls that are about to be retried and about failed
     * metadata lookups.
     */
    private static final InteractLogger _logger = InteractLogger.getLogger(FlowchartRuntimeDBAccess.class);
   
    /**
     * Logical table definitions keyed by table name; every lookup lower-cases the name before get,
     * except getMappedTable, which uses the name exactly as passed.
     */
    private Map<String, TableInfo> _tableMapping;
    /**
     * Connection settings handed to every DAO call; also supplies the schema name, the database
     * type for new columns and the retry period that decides whether a failed call is tried again.
     */
    private DataSourceConfig _dataSourceConfig;

    /**
     * The map is stored by reference, so later changes the caller makes to it are seen by this
     * instance.
     */
    public FlowchartRuntimeDBAccess(Map<String, TableInfo> tableMapping, DataSourceConfig dataSourceConfig) {
        _tableMapping = tableMapping;
        _dataSourceConfig = dataSourceConfig;
    }
    
    /**
     * Leaves the table mapping and the data source configuration null.
     */
    public FlowchartRuntimeDBAccess() {
        
    }
    
    /**
     * A name is valid when parseTableColumnNames in validating mode resolves it: the path starts
     * at a base table, continues only through dimension tables, and ends in a column that the last
     * table defines.
     */
    public boolean isValidColumnName(String columnName, List<String> availabeTables) {

        return parseTableColumnNames(columnName, availabeTables, true) != null;
    }

    /**
     * Checks one table only and ignores any qualifier: for "customer.Age" only the part after the
     * last dot, "Age", is looked up. The table name is lower-cased, but the column name goes to
     * getColumnInfo exactly as given.
     */
    public boolean isColumnInTable(String columnName, String tableName) {

        boolean retVal = false;
        
        // A missing mapping or a null table name yields false rather than an exception.
        if (_tableMapping == null || tableName == null)
        {
            return false;
        }
        
        TableInfo tableInfo = _tableMapping.get(tableName.toLowerCase());

        if (tableInfo != null)
        {
            int lastDot = columnName.lastIndexOf('.');
            if (lastDot != -1)
            {
                columnName = columnName.substring(lastDot+1, columnName.length());
            }
            
            retVal = tableInfo.getColumnInfo(columnName) != null;
            
        }

        return retVal;
    }
    
    public List<String> getMappedTableNames() {

        // A fresh list is returned, so callers can change it without touching the mapping.
        return new ArrayList<String>(_tableMapping.keySet());
    }
    
    public TableInfo getMappedTable(String name) {
        
        // The name is not lower-cased here, so callers must pass the key in the form the mapping
        // stores it.
        return _tableMapping.get(name);
    }

    /**
     * Shared by getColumnValues and getRowValues. It checks every requested name and builds four
     * structures for the DAO: the ordered column list, the joins of each table, the columns of
     * each base table and the set of base tables. It then returns audience-ID values if they cover
     * the whole request, and otherwise queries the database. Any name that cannot be resolved
     * aborts the whole request with a FlowchartValidationException before the database is touched.
     */
    private Map<String, List<Object>> getColumnsValues(
            Set<String> columnNames, 
            IAudienceID audienceId,
            List<String> availabeTables, 
            boolean isForOutput,
            DepAudienceLevel sortByAudienceLevel)
    throws DataAccessException, FlowchartValidationException
    {
        
        // Column descriptors in the order columnNames is iterated; getColumnValuesFromAudienceId
        // relies on this order to pair each descriptor with the name it came from.
        List<ColumnInfo> columns = new LinkedList<ColumnInfo>();
        // Maps each table's logical name to the dimension tables joined directly from it. For
        // "customer.account.balance" it ends as customer mapped to {account} and account mapped to
        // {}.
        Map<String, Set<DimensionTableInfo>> tableInfoByBaseTableName= new HashMap<String, Set<DimensionTableInfo>>();
        // Records only columns whose path ends on a base table itself, that is a one-table path;
        // columns reached through a join appear only in the columns list.
        Map<String, Set<ColumnInfo>> columnInfoByBaseTableName = new HashMap<String, Set<ColumnInfo>>();
        // Distinct base tables touched by the request; more than one rules out the audience-ID
        // shortcut.
        Set<BaseTableInfo> baseTableInfoList = new HashSet<BaseTableInfo>();
        
        for (String columnName : columnNames) {
            // Validation is off here because the loop below repeats the same checks and throws
            // specific error codes instead of returning null.
            String[] elements = parseTableColumnNames(columnName, availabeTables, false);

            if (elements == null)
            {
                throw new FlowchartValidationException(InteractErrorCode.INVALID_TABLE_COLUMN_NAME, new Serializable[]{columnName});
            }
            
            // column name is the last element in the elements array
            String logicalColumnName = elements[elements.length-1];
            
            TableInfo tableInfo = null;
            Set<DimensionTableInfo> prevJoinTableInfoList = null;
            Set<DimensionTableInfo> thisJoinTableInfoList = null;
            // Walks every table element of the path, leaving tableInfo on the last table, which is
            // the one that owns the column.
            for (int i=0; i<elements.length-1; i++)
            {
                tableInfo = _tableMapping.get(elements[i].toLowerCase());
                if (tableInfo == null)
                {
                    throw new FlowchartValidationException(InteractErrorCode.INVALID_TABLE_NAME, new Serializable[]{elements[i]});
                }
                
                thisJoinTableInfoList = tableInfoByBaseTableName.get(tableInfo.getLogicalName());
                // A table is registered, type-checked and attached to its parent only the first
                // time any requested path reaches it; later paths through the same table skip this
                // whole block.
                if (thisJoinTableInfoList == null )
                {
                    thisJoinTableInfoList = new HashSet<DimensionTableInfo>();
                    tableInfoByBaseTableName.put(tableInfo.getLogicalName(), thisJoinTableInfoList);
                    // The first element must be a base table and every later element a dimension
                    // table; "account.balance" with account a dimension table is rejected, and so
                    // is a base table appearing after the first position.
                    if (i==0)
                    {
                        if (!tableInfo.getIsBaseTable())
                        {
                            throw new FlowchartValidationException(InteractErrorCode.INVALID_TABLE_COLUMN_NAME, new Serializable[]{columnName});
                        }
                        else
                        {
                            baseTableInfoList.add((BaseTableInfo) tableInfo);
                        }
                    }
                    else
                    {
                        if (tableInfo.getIsBaseTable())
                        {
                            throw new FlowchartValidationException(InteractErrorCode.INVALID_TABLE_COLUMN_NAME, new Serializable[]{columnName});
                        }
                        else
                        {
                            // prevJoinTableInfoList is non-null here because i > 0 means the
                            // previous pass of the loop assigned it.
                            prevJoinTableInfoList.add((DimensionTableInfo)tableInfo);
                        }
                    }
                }
                // Hands this table's join set to the next element, so that element can attach
                // itself as a child of this table.
                prevJoinTableInfoList = thisJoinTableInfoList;
            }
            
            // The column must exist on the last table of the path; the check is case-insensitive
            // because the name is lower-cased before the lookup.
            if (  (tableInfo != null) && 
                  (tableInfo.getColumnInfo(logicalColumnName.toLowerCase()) != null) 
                )
            {
                logicalColumnName = logicalColumnName.toLowerCase();
                // The descriptor combines the lower-case logical name with the physical column
                // name and type from the table definition and the table's alias.
                ColumnInfo columnInfo = new ColumnInfo(  logicalColumnName, // logical
                                                         tableInfo.getColumnInfo(logicalColumnName).getPhysicalColumnName(), // physical
                                                         tableInfo.getColumnInfo(logicalColumnName).getColumnType(), // type
                                                         tableInfo.getAliasName() );// alias

                columns.add(columnInfo);

                if (tableInfo.getIsBaseTable())
                {
                    Set<ColumnInfo> columnInfoList = columnInfoByBaseTableName.get(tableInfo.getLogicalName());

                    if (columnInfoList == null)
                    {
                        columnInfoList = new HashSet<ColumnInfo>();
                        columnInfoByBaseTableName.put(tableInfo.getLogicalName(), columnInfoList);
                    }
                    columnInfoList.add(columnInfo);
                }
            }
            else
            {
                throw new FlowchartValidationException(InteractErrorCode.INVALID_TABLE_COLUMN_NAME, new Serializable[]{columnName});
            }
        }

        // Tried first; when it returns a map, no database call is made at all.
        Map<String, List<Object>> columnValuesFromAudienceId = getColumnValuesFromAudienceId(columnNames, columns, audienceId, baseTableInfoList, tableInfoByBaseTableName, columnInfoByBaseTableName);
        
        if (columnValuesFromAudienceId != null) {
            return columnValuesFromAudienceId;
        }
        
        return getColumnsValues(columnNames, columns, baseTableInfoList, tableInfoByBaseTableName, columnInfoByBaseTableName, audienceId, isForOutput, sortByAudienceLevel);


    }
    
    
    /**
     * Answers a request without the database when an audience ID is given, exactly one base table
     * is involved, that table has no joins, and every requested column maps to an audience ID
     * component. Each value is wrapped in a one-element list keyed by the name as requested. For
     * example, if component CustID maps to logical field Cust_ID, a request for "customer.cust_id"
     * yields that name mapped to a list holding the ID's CustID value. Returns null as soon as any
     * of these conditions fails.
     */
    private Map<String, List<Object>> getColumnValuesFromAudienceId(
                                          Set<String> columnNames, 
                                          List<ColumnInfo> columnInfos, 
                                          IAudienceID audienceId,
                                          Set<BaseTableInfo> baseTableInfoList, 
                                          Map<String, Set<DimensionTableInfo>> tableInfoByBaseTableName,
                                          Map<String, Set<ColumnInfo>> columnInfoByBaseTableName ) {
        
        // Just return null if our criteria is not met
        Map<String, List<Object>> columnValuesFromAudienceId = null;
        
        // Without an audience ID, as in every getRowValues call, or with several base tables
        // involved, the values must come from the database.
        if ( audienceId != null && baseTableInfoList.size() == 1) {
            
            BaseTableInfo baseTableInfo = baseTableInfoList.iterator().next();
            String baseTableLogicalName = baseTableInfo.getLogicalName();
            
            // An empty join set means that no dimension table was reached from the base table.
            if ( tableInfoByBaseTableName.get(baseTableLogicalName).size() == 0 ) {
        
                boolean allColumnsAreAudienceId = true;
                Map<String, List<Object>> audienceIdValues = new HashMap<String, List<Object>>();
                // Advanced in step with columnInfos, which was filled while iterating this same
                // set, so the two line up position by position.
                Iterator<String> it = columnNames.iterator();
                
                Map<String, String> audienceIdToFieldIdMap = baseTableInfo.getAudienceIDToLogicalFieldMap();
                
                // The keys in fieldIdToAudienceIdMap need to be lower case since we are pulling them out of ColumnInfo objects which store logical names as lower case
                Map<String, String> fieldIdToAudienceIdMap = new HashMap<String, String>();
                
                // Inverts the audience-ID-to-field map so that a column's logical name can be
                // looked up; field names are lower-cased to match the descriptors.
                for( Map.Entry<String,String> entry : audienceIdToFieldIdMap.entrySet() ) {
                    String value = entry.getValue() != null? entry.getValue().toLowerCase(): null;
                    fieldIdToAudienceIdMap.put( value, entry.getKey() );
                }
                
                
                
                // The loop keeps going after a miss so that the name iterator stays aligned with
                // the descriptors, but a single miss is enough to discard the whole map.
                for(ColumnInfo columnInfo : columnInfos) {                   
                    
                    
                    String logicalColumnName = columnInfo.getLogicalColumnName();
                    logicalColumnName = logicalColumnName != null? logicalColumnName.toLowerCase(): null;
                    String requestedColumnName = it.next();
                    String audienceIdName = fieldIdToAudienceIdMap.get(logicalColumnName);
                    
                    if ( audienceIdName != null ) {
                        
                        List<Object> columnValues = new LinkedList<Object>();
                        // The value is read by the audience ID component name, not by the column
                        // name.
                        columnValues.add(audienceId.getComponentValue(audienceIdName));
                        
                        audienceIdValues.put(requestedColumnName, columnValues);
                    } else {
                        // Not All columnNames are Audience ID fields for this base table, get this value from the db.
                        allColumnsAreAudienceId = false;
                    }
                }
                
                if ( allColumnsAreAudienceId ) {
                    columnValuesFromAudienceId = audienceIdValues;
                }
            }
        }            
        
        return columnValuesFromAudienceId;
    }    
    

    /**
     * Sends the prepared structures to the runtime DAO, making at most two attempts; the second
     * attempt happens only if handleRetryException allows it, and otherwise its exception
     * propagates to the caller.
     */
    private Map<String, List<Object>> getColumnsValues(Set<String> columnNames, 
                                                       List<ColumnInfo> columnInfos,
                                                       Set<BaseTableInfo> baseTableInfoList, 
                                                       Map<String, Set<DimensionTableInfo>> tableInfoByBaseTableName, 
                                                       Map<String, Set<ColumnInfo>> columnInfoByBaseTableName,  
                                                       IAudienceID audienceId, 
                                                       boolean isForOutput,
                                                       DepAudienceLevel sortByAudienceLevel) 
                                                       throws DataAccessException, FlowchartValidationException {
        
        IFlowchartRuntimeDAO flowchartRuntimeDAO = DAOFactory.getFlowchartRuntimeDAO();
        Map<String, List<Object>> results = null;
        
        // Every DAO call in this class uses the same two-attempt loop: break ends it on success,
        // and a failure either rethrows or falls through to the next pass.
        int triedTimes = 0;
        while (triedTimes < 2) 
        {
            try {
                results = flowchartRuntimeDAO.getColumnsValues(_dataSourceConfig, columnNames, columnInfos, baseTableInfoList, 
                                                               tableInfoByBaseTableName, columnInfoByBaseTableName,  
                                                               audienceId, isForOutput, sortByAudienceLevel);
                break;
            } catch (DataAccessException dae) {
                triedTimes++;
                
                handleRetryException(dae, triedTimes);
            }
        }
        return results;
    }    
    

    /**
     * Called after each failed attempt by the retry loops: with their limit of 2, the first
     * failure may be retried and the second is always rethrown. The caught exception is rethrown
     * unchanged, not wrapped.
     */
    private void handleRetryException(DataAccessException dae,
            int triedTimes) throws DataAccessException {

        // retry only when retries are enabled, the error is not a connection failure and attempts remain
        if ((_dataSourceConfig.getConnectionRetryPeriod() == -1) ||
                (dae.getErrorCodeWithBundle() == InteractErrorCode.DATABASE_CONNECTION_FAILED) || 
                (triedTimes >= 2))
        {
            throw dae;
        }
        else {
            // The failure is only logged here; the caller's loop makes its next attempt at once,
            // as nothing in this class waits between attempts.
            _logger.warn("Data Access Exception [" + dae.getMessage() + "]. Retrying...");
        }
    }    

    
    /**
     * An empty name set returns an empty map without validation or database access; otherwise the
     * values are fetched with no audience-level sort order.
     */
    public Map<String, List<Object>> getColumnValues(Set<String> columnNames
                                                     , IAudienceID audienceId 
                                                     , IInteractSessionData sessionData
                                                     , List<String> availableTables
                                                     , boolean isForOutput)
    throws DataAccessException, FlowchartValidationException
    {
        Map<String, List<Object>> result = null;
        
        if (columnNames.isEmpty()) {
            result = new HashMap<String, List<Object>>();
        } else {
            result = getColumnsValues(columnNames, audienceId, availableTables, isForOutput, null);
        }
        
        return result;
    }

    /**
     * Turns the column-oriented result into rows: {"a":[1,2], "b":[x,y]} becomes
     * [{a:1,b:x},{a:2,b:y}]. No audience ID is passed, so the database is always queried. Returns
     * null for an empty name set or when no requested column has values.
     */
    public List<Map<String, Object>> getRowValues(Set<String> columnNames, List<String> availabeTables, boolean isForOutput, DepAudienceLevel sortedByAudienceLevel) throws DataAccessException, FlowchartValidationException {
        List<Map<String, Object>> result = null;
        
        if (!columnNames.isEmpty()) {
            Map<String, List<Object>> valuesForId = getColumnsValues(columnNames, null, availabeTables, isForOutput, sortedByAudienceLevel);
            
            if (valuesForId != null)
            {
                for (String columName : columnNames) {
                    List<Object> values = valuesForId.get(columName);
        
                    if (values != null) {
                        // The row count is fixed by the first column that has values; later
                        // columns fill the same rows by position.
                        if (result == null) {
                            result = new ArrayList<Map<String,Object>>(values.size());
                            
                            for (int i=0; i<values.size(); i++) {
                                result.add(new HashMap<String, Object>());
                            }
                        }
                        
                        int i = 0;
                        for (Object value : values) {
                            result.get(i).put(columName, value);
                            i++;
                        }
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Splits a name into its table path and column, putting the single available table in front
     * when the name is unqualified or does not start with an available table. With availabeTables
     * ["customer"], "age" becomes [customer, age], "account.balance" becomes [customer, account,
     * balance] and "customer.age" stays as it is. Unless exactly one table is available, such
     * names yield null. The first element is lower-cased before the contains check, so available
     * table names match only in lower case. With validate false the elements come back without
     * checking the mapping.
     */
    private String[] parseTableColumnNames(String columnName, List<String> availabeTables, boolean validate) {
        // Get a list of all the tables in this columnName
        String[] elements = columnName.split("\\.");
        TableInfo tableInfo = null;
        
        String fullColumnName = columnName;
        
        if (elements.length == 1) {
            // Not qualified, so we are good as long as only one table is available for evaluation
            if (availabeTables.size() != 1)
            {
                return null;
            }
        
            fullColumnName = availabeTables.get(0) + "." + columnName;
        } else if (!availabeTables.contains(elements[0].toLowerCase())) {
            // First element is not an available table, so prefix the only available table
            if (availabeTables.size() != 1) {
                return null;
            }
            
            fullColumnName = availabeTables.get(0) + "." + columnName;
        }
        // Split again so that the added table becomes the first element.
        elements = fullColumnName.split("\\.");
        
        // Applies the same path rules as the loop in getColumnsValues, but reports a failure by
        // returning null instead of throwing.
        if (validate) {
            for (int i=0; i<elements.length-1; i++) {
                tableInfo = _tableMapping.get(elements[i].toLowerCase());
                
                if (tableInfo == null) {
                    return null;
                }
                
                if ((i == 0) && !tableInfo.getIsBaseTable()) {
                    return null;
                }
                
                if ((i > 0) && tableInfo.getIsBaseTable()) {
                    return null;
                }            
            }
        
            // The column must be defined on the last table in the path; the null check also
            // rejects a path that contains no table element.
            if ((tableInfo == null) || tableInfo.getColumnInfo(elements[elements.length-1].toLowerCase()) == null) {
                return null;
            }
            
            return elements;
        } else {
            return elements;
        }
    }
    
    /**
     * Creates every output table named in the flowchart's global evaluation context, using the
     * access object held by that context, which need not be this instance. An existing table is
     * never dropped first.
     */
    public void createOutputTables(Flowchart flowchart)
            throws DataAccessException
    {
        IFlowchartDBAccess flowchartDBAccess = flowchart.getGlobalEvalContext().getFlowchartDBAccess();
        for (String outputTableName : flowchart.getGlobalEvalContext().getOutputTableNames())
        {
            flowchartDBAccess.createOutputTable(outputTableName, false);
        }
        
    }

    /**
     * Creates the table only when no metadata can be found for its physical name, so an existing
     * table is left as it is; creation is requested with createFailureOk set to true. An unknown
     * logical name is reported as a DataAccessException.
     */
    public void createOutputTable(String outputTableName, boolean dropFirst) 
            throws DataAccessException
    {
        TableInfo outputTableInfo = _tableMapping.get(outputTableName.toLowerCase());
        if (outputTableInfo == null) {
            throw new DataAccessException(InteractErrorCode.INVALID_TABLE_NAME, new Serializable[]{outputTableName});
        }
        
        Table table = getMetadataInfo( outputTableInfo.getPhysicalName() );
        if (table == null)
        {
            // only create the table if it does not already exist
            List<Table> outputTables = new ArrayList<Table>(1);
            
            // QueryUtil builds the Table description from the logical definition and the data
            // source settings.
            outputTables.add(QueryUtil.createTable(_dataSourceConfig, outputTableInfo));
            createTables(outputTables, dropFirst, true);
        }
    }

    /**
     * Creates all the described tables in one DAO call, wrapped in the two-attempt retry loop.
     */
    private void createTables(List<Table> outputTables,
            boolean dropFirst, boolean createFailureOk)
            throws DataAccessException
    {
    
        IFlowchartRuntimeDAO flowchartRuntimeDAO = DAOFactory.getFlowchartRuntimeDAO();
        
        int triedTimes = 0;
        while (triedTimes < 2) 
        {
            try {
                flowchartRuntimeDAO.createTables(_dataSourceConfig, outputTables, dropFirst, createFailureOk);
                break;
            } catch (DataAccessException dae) {
                triedTimes++;
                
                handleRetryException(dae, triedTimes);
            }
        }
        
    }

    /**
     * Writes the values once for each audience ID, each as its own DAO call with its own retries.
     * Nothing is written when exportFields is empty, even if audience IDs are given.
     */
    public void setColumnsValues(Map<String, ExprResult> columnsValues, 
                                 Map<String, String> exportFields,
                                 String outputTableName, 
                                 int tableOperation, 
                                 List<IAudienceID> audienceIds) 
            throws DataAccessException, FlowchartValidationException {
        
        if (!exportFields.isEmpty()) {
            for (IAudienceID audienceId : audienceIds)
            {
                setColumnsValues(columnsValues, exportFields, outputTableName, tableOperation, audienceId);
            }
        }
    }

    /**
     * Resolves the output table and rejects an unknown name, or operation code 1 on a table that
     * is not a base table; both fail as FlowchartValidationException before any database access.
     */
    private void setColumnsValues(Map<String, ExprResult> columnsValues, 
                                  Map<String, String> exportFields, 
                                  String outputTableName, 
                                  int tableOperation, 
                                  IAudienceID audienceId)
            throws DataAccessException, FlowchartValidationException {

        TableInfo outputTableInfo = _tableMapping.get(outputTableName.toLowerCase());
        if (outputTableInfo == null) {
            throw new FlowchartValidationException(InteractErrorCode.INVALID_TABLE_NAME, new Serializable[]{outputTableName});
        }
        
        if ((tableOperation == 1) && !outputTableInfo.getIsBaseTable())
        {
            throw new FlowchartValidationException(InteractErrorCode.INVALID_TABLE_OPERATION_NON_BASETABLE, new Serializable[]{tableOperation});
        }
        
        setColumnsValues(columnsValues, exportFields, outputTableInfo, tableOperation, audienceId);
    }

    /**
     * Performs the write for one audience ID inside the two-attempt retry loop.
     */
    private void setColumnsValues(Map<String, ExprResult> columnsValues, 
                                  Map<String, String> exportFields, 
                                  TableInfo outputTableInfo,
                                  int tableOperation, 
                                  IAudienceID audienceId) 
            throws FlowchartValidationException, DataAccessException {
        
        
        IFlowchartRuntimeDAO flowchartRuntimeDAO = DAOFactory.getFlowchartRuntimeDAO();
        
        int triedTimes = 0;
        while (triedTimes < 2) 
        {
            try {
                flowchartRuntimeDAO.setColumnsValues(_dataSourceConfig, columnsValues, exportFields, outputTableInfo, tableOperation, audienceId);
                break;
            } catch (DataAccessException dae) {
                triedTimes++;
                
                handleRetryException(dae, triedTimes);
            }
        }
        
    }

   

    /**
     * Looks up column metadata for a physical table name, always in the schema taken from the data
     * source configuration: "sch.Offers" is looked up as "Offers" in the configured schema. A
     * failed lookup is logged and returned as null, so callers treat it the same as a table that
     * does not exist.
     */
    private Table getMetadataInfo(String tableName) {
        Table table = null;
        String schemaName = _dataSourceConfig.getSchemaName();
        
        // strip off a schema prefix if the table name has one
        int index = tableName.indexOf('.');
        if (index>=0) {
            tableName = tableName.substring(index+1);
        }
        
        try {
            table = DAOFactory.getMetadataDAO().getTableColumnMetadata(_dataSourceConfig, tableName, schemaName);
        } catch (DataAccessException e) {
            _logger.warn("Error calling getMetadataInfo(): " + e.getLocalizedMessage());
        }
        return table;
    }

    /**
     * Describes the four test-run tables for a flowchart, in the order segment, attribute, cell
     * count and error, and creates them with dropFirst true and createFailureOk false. The input
     * table must exist because the audience ID columns are copied from its metadata. The returned
     * list keeps the same order.
     */
    public List<Table> dropAndCreateTestRunOutputTables(Flowchart flowchart, BaseTableInfo inputTableInfo) 
        throws DataAccessException
        {
        Table inputTable = getMetadataInfo(inputTableInfo.getPhysicalName());
        
        if (inputTable == null) {
            throw new DataAccessException(InteractErrorCode.FLOWCHART_TEST_RUN_CANNOT_FIND_TABLE, new Serializable[] {inputTableInfo.getPhysicalName()});
        }
        
        List<Table> outputTables = new ArrayList<Table>(4);
        outputTables.add(createTestRunSegmentTable(flowchart, inputTableInfo, inputTable));
        outputTables.add(createTestRunAttributeTable(flowchart, inputTableInfo, inputTable));
        outputTables.add(createTestRunCellCountTable(flowchart, inputTable));
        outputTables.add(createTestRunErrorTable(flowchart, inputTable));
        
        createTables(outputTables, true, false);
        
        return outputTables;
    }

    /**
     * Starts from the audience ID columns of the input table and adds one column for each distinct
     * session variable among the flowchart's output derived fields, typed from the derived field.
     * Two fields that map to the same variable add one column, and a variable whose name matches
     * an audience ID column fails with a duplicate-column error.
     */
    private Table createTestRunAttributeTable(Flowchart flowchart,
            BaseTableInfo inputTableInfo, Table inputTable) 
            throws DataAccessException {
        
        Table table = createTable(inputTable,
                "TestAttr_" + flowchart.getFlowchartId(),
                inputTableInfo,
                inputTableInfo.getAudienceIDToLogicalFieldMap().values());
        
        // New columns are numbered after the highest ordinal already present in the table.
        int ordinalPosition = QueryUtil.getMaxOrdinalPosition(table.getColumns());
        
        Set<String> sessionVarNames = new HashSet<String>();

        List<DerivedField> pdfs = flowchart.getOutputPDFs();
        
        for (DerivedField pdf : pdfs) {
            // Only derived fields whose original name carries the session-variable prefix become
            // columns.
            if (!FlowchartScheduler.isDerivedFieldPrefixedWithSessionVar(pdf.getOriginalName())) {
                continue;
            }
            
            String name = FlowchartUtil.getSessionVarName(pdf.getName());
            // A derived field whose session variable name cannot be resolved is skipped.
            if (name == null || sessionVarNames.contains(name)) {
                continue;
            }
            
            sessionVarNames.add(name);
            
            if (table.getColumn(name)!=null)
            {
                throw new DataAccessException(InteractErrorCode.FLOWCHART_TEST_RUN_DUPLICATE_COLUMN, new Serializable[]{table.getFullTableName(), name});
            }
            
            ordinalPosition++;
            
            Column newColumn = QueryUtil.createColumn(_dataSourceConfig.getDbType(), name, pdf.getType(), ordinalPosition);
            table.addColumn(newColumn);
        }
        
        return table;
    }

    /**
     * Holds the audience ID columns plus Assigned_SegmentID and Assigned_SegmentName, numbered
     * after the copied columns; when the highest copied ordinal is 2, the two segment columns get
     * 3 and 4.
     */
    private Table createTestRunSegmentTable(Flowchart flowchart,
            BaseTableInfo inputTableInfo, Table inputTable)
            throws DataAccessException {

        Collection<String> audienceIdFields = inputTableInfo.getAudienceIDToLogicalFieldMap().values();
        
        Table table = createTable(inputTable,
                "TestSeg_" + flowchart.getFlowchartId(),
                inputTableInfo,
                audienceIdFields);
        
        int ordinalPosition = QueryUtil.getMaxOrdinalPosition(table.getColumns());
        
        // add segment ID column
        String columnName = "Assigned_SegmentID";
        
        // An audience column that already uses this name is rejected with a duplicate-column
        // error.
        if (table.getColumn(columnName)!=null)
        {
            throw new DataAccessException(InteractErrorCode.FLOWCHART_TEST_RUN_DUPLICATE_COLUMN, new Serializable[]{table.getFullTableName(), columnName});
        }
        
        Column newColumn = QueryUtil.createColumn(_dataSourceConfig.getDbType(), columnName, 4, ++ordinalPosition);
        table.addColumn(newColumn);
        
        columnName = "Assigned_SegmentName";
        if (table.getColumn(columnName)!=null)
        {
            throw new DataAccessException(InteractErrorCode.FLOWCHART_TEST_RUN_DUPLICATE_COLUMN, new Serializable[]{table.getFullTableName(), columnName});
        }
        newColumn = QueryUtil.createColumn(_dataSourceConfig.getDbType(), columnName, 1, ++ordinalPosition);
        table.addColumn(newColumn);
            
        return table;
    }    

    /**
     * Holds only the cell-count columns listed in TestRunConstants, each typed from the matching
     * type map; no input columns are copied, because createTable receives no column list.
     */
    private Table createTestRunCellCountTable(Flowchart flowchart,
            Table inputTable)
            throws DataAccessException {
        

        Table table = createTable(inputTable,
                "TestCount_"+flowchart.getFlowchartId(),
                null, null);
        
        int ordinalPosition = QueryUtil.getMaxOrdinalPosition(table.getColumns());
        
        for (String columnName : TestRunConstants.TEST_RUN_CELLCOUNT_COLUMNS)
        {
            if (table.getColumn(columnName)!=null)
            {
                throw new DataAccessException(InteractErrorCode.FLOWCHART_TEST_RUN_DUPLICATE_COLUMN, new Serializable[]{table.getFullTableName(), columnName});
            }
            
            ordinalPosition++;
            
            Column newColumn = QueryUtil.createColumn(_dataSourceConfig.getDbType(), columnName, TestRunConstants.TEST_RUN_CELLCOUNT_COLUMN_TYPES.get(columnName), ordinalPosition);
            table.addColumn(newColumn);
        }
        
        return table;
    }    

    /**
     * Holds only the error columns listed in TestRunConstants, each typed from the matching type
     * map; no input columns are copied into it.
     */
    private Table createTestRunErrorTable(Flowchart flowchart,
            Table inputTable) 
            throws DataAccessException {
    
        Table table = createTable(inputTable,
                "TestError_"+flowchart.getFlowchartId(),
                null, null);
        
        int ordinalPosition = QueryUtil.getMaxOrdinalPosition(table.getColumns());
        
        for (String columnName : TestRunConstants.TEST_RUN_ERROR_COLUMNS)
        {
            if (table.getColumn(columnName)!=null)
            {
                throw new DataAccessException(InteractErrorCode.FLOWCHART_TEST_RUN_DUPLICATE_COLUMN, new Serializable[]{table.getFullTableName(), columnName});
            }
            
            ordinalPosition++;
            
            Column newColumn = QueryUtil.createColumn(_dataSourceConfig.getDbType(), columnName, TestRunConstants.TEST_RUN_ERROR_COLUMN_TYPES.get(columnName), ordinalPosition);
            table.addColumn(newColumn);
        }
        
        return table;
    }    

    /**
     * Builds a Table description named tableName in the input table's schema. For each logical
     * name it finds the physical column in the input table's metadata and copies its type, size,
     * digits and nullability. The new column, however, is named by the lower-cased logical name
     * and placed at the logical definition's order plus one. With a null name list the new table
     * starts empty and inputTabelInfo is not read.
     */
    private Table createTable(Table table,
            String tableName, TableInfo inputTabelInfo, 
            Collection<String> logicalColumnNames)
            throws DataAccessException {

        Table newTable = new Table(table.getSchemaName(), tableName, TableType.TABLE);        
        
        if (logicalColumnNames != null)
        {
            for (String logicalColumnName : logicalColumnNames)
            {
                logicalColumnName = (logicalColumnName == null) ? null : logicalColumnName.toLowerCase();
                ColumnInfo columnInfo = inputTabelInfo.getColumnInfo(logicalColumnName);
                
                String physicalColumnName = columnInfo.getPhysicalColumnName();
                
                Column column = table.getColumn(physicalColumnName);
                // A logical definition that points at a column missing from the real table is
                // reported with both the column and table names.
                if (column==null)
                {
                    throw new DataAccessException(InteractErrorCode.FLOWCHART_TEST_RUN_CANNOT_FIND_COLUMN, 
                                                           new Serializable[] {physicalColumnName, table.getFullTableName()});
                }
                
                Column newColumn = new Column(
                                  logicalColumnName, 
                                  column.getDataType(), 
                                  column.getDataTypeName(), 
                                  column.getSize(), 
                                  column.getDecimalDigits(), 
                                  column.getScaleDigits(), 
                                  columnInfo.getOrder()+1,
                                  column.isNullable());
                
                newTable.addColumn(newColumn);
            }
        }

        return newTable;
    }

    /**
     * Writes one flowchart result into the four test-run tables in a fixed order; each write
     * retries on its own, and an exception stops the remaining tables from being written.
     */
    public void updateOutputTables(Table segmentationOutputTable, 
                                   Table attributeOutputTable,
                                   Table cellCountOutputTable,
                                   Table runErrorOutputTable,
                                   BaseTableInfo inputTableInfo, 
                                   FlowchartResult flowchartResult, 
                                   RunStat runStat) 
                                   throws DataAccessException {

        updateSegmentationOutputTable(segmentationOutputTable, inputTableInfo, flowchartResult);
        updateAttributeOutputTable(attributeOutputTable, inputTableInfo, flowchartResult);
        updateCellCountOutputTable(cellCountOutputTable, runStat);
        updateRunErrorOutputTable(runErrorOutputTable, flowchartResult);
    }    

    /**
     * Adds one row per flowchart exception, pairing each exception with the process box ID at the
     * same position in getFlowchartExceptionPBIds, so both lists must have the same length.
     * deleteFirst is false for these rows.
     */
    private void updateRunErrorOutputTable(Table runErrorOutputTable,
            FlowchartResult flowchartResult) throws DataAccessException {

        Map<String, Column> columnTypes = new HashMap<String, Column>();
        List<Map<String, Object>> columnvalues = new LinkedList<Map<String, Object>>();
        
        List<SystemException> exceptions = flowchartResult.getFlowchartExceptions();
        
        if (exceptions != null && exceptions.size() > 0)
        {
            Iterator<Long> pbIdsIterator = flowchartResult.getFlowchartExceptionPBIds().iterator();

            for (SystemException exception : exceptions) {
                Map<String, Object> columnValueMap = new HashMap<String, Object>();
                
                // add processbox ID, error code and message columns
                columnTypes.put("ProcessID", getColumn(runErrorOutputTable, "ProcessID"));
                // Each row holds the process box ID, the error code, the message, and the result's
                // execution object as SeqID.
                columnValueMap.put("ProcessID", pbIdsIterator.next());
                
                columnTypes.put("ErrorCode", getColumn(runErrorOutputTable, "ErrorCode"));
                columnValueMap.put("ErrorCode", exception.getErrorCodeEnum().getErrorCode());

                columnTypes.put("ErrorMessage", getColumn(runErrorOutputTable, "ErrorMessage"));
                columnValueMap.put("ErrorMessage", exception.getMessage());
                
                columnTypes.put("SeqID", getColumn(runErrorOutputTable, "SeqID"));
                columnValueMap.put("SeqID", flowchartResult.getExecutionObject());
                
                columnvalues.add(columnValueMap);
            }
        }

        // Nothing is written when the run raised no exceptions.
        if (!columnvalues.isEmpty()) {
            addValues(runErrorOutputTable.getFullTableName(), columnTypes, columnvalues, false);
        }
    }

    /**
     * Writes one row for each cell of each process box in the run statistics; two boxes with three
     * cells each give six rows. Of the four test-run tables, only this one is written with
     * deleteFirst set to true.
     */
    private void updateCellCountOutputTable(Table cellCountOutputTable,
            RunStat runStat) throws DataAccessException {
        
        Map<String, Column> columnTypes = new HashMap<String, Column>();
        List<Map<String, Object>> columnvalues = new LinkedList<Map<String, Object>>();

        boolean isTypeSet = false;
        
        for (Map.Entry<Long, Map<CellInfo, Integer>> entry : runStat.getOutputCounts().entrySet())
        {
            long processBoxId = entry.getKey();
            Map<CellInfo, Integer> cellCountMap = entry.getValue();
            
            for (Map.Entry<CellInfo, Integer> cellCountEntry : cellCountMap.entrySet()) {
                CellInfo cellInfo = cellCountEntry.getKey();

                Map<String, Object> columnValueMap = new HashMap<String, Object>();

                // Column types are fetched once, on the first row, and shared by every row.
                if (!isTypeSet) {
                    for (String columnName : TestRunConstants.TEST_RUN_CELLCOUNT_COLUMNS) {
                        columnTypes.put(columnName, getColumn(cellCountOutputTable, columnName));
                    }
                }

                columnValueMap.put("ProcessID", processBoxId);
                columnValueMap.put("CellID", cellInfo.getCellId());
                columnValueMap.put("CellName", cellInfo.getCellName());
                columnValueMap.put("CellCode", cellInfo.getCellCode());
                columnValueMap.put("CellCount", cellCountEntry.getValue());

                columnvalues.add(columnValueMap);
             
                isTypeSet = true;
            }
            

        }
        
        if (!columnvalues.isEmpty()) {
            addValues(cellCountOutputTable.getFullTableName(), columnTypes, columnvalues, true);
        }
    }

    /**
     * Writes a single row: the audience ID components keyed by their lower-cased logical field
     * names, plus every output attribute keyed by its lower-cased name. Each key must name a
     * column in the attribute table, or getColumn throws.
     */
    private void updateAttributeOutputTable(Table attributeOutputTable,
            BaseTableInfo inputTableInfo,
            FlowchartResult flowchartResult) throws DataAccessException {

        Map<String, Column> columnTypes = new HashMap<String, Column>();
        List<Map<String, Object>> columnvalues = new LinkedList<Map<String, Object>>();
        
        boolean isTypeSet = false;
        IAudienceID audienceId = flowchartResult.getAudienceId();
        Map<String, Object> attributes = flowchartResult.getOutputAttributes();

        Map<String, Object> columnValueMap = new HashMap<String, Object>();
        
        // add audience ID values
        for (String audienceIdField : audienceId.getComponentNames()) {
            // Maps the audience ID component to its logical column name on the input table.
            String logicalColumnName = inputTableInfo.getAudienceIDToLogicalFieldMap().get(audienceIdField);
            logicalColumnName = (logicalColumnName == null) ? null : logicalColumnName.toLowerCase();
            if (!isTypeSet) {
                columnTypes.put(logicalColumnName, getColumn(attributeOutputTable, logicalColumnName));
            }
            columnValueMap.put(logicalColumnName, audienceId.getComponentValue(audienceIdField));
        }
        
        // add attribute values
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            String attributeName = entry.getKey();
            attributeName = (attributeName == null) ? null : attributeName.toLowerCase();
            if (!isTypeSet) {
                columnTypes.put(attributeName, getColumn(attributeOutputTable, attributeName));
            }
            columnValueMap.put(attributeName, entry.getValue());
        }

        columnvalues.add(columnValueMap);
     
        isTypeSet = true;

        if (!columnvalues.isEmpty()) {
            addValues(attributeOutputTable.getFullTableName(), columnTypes, columnvalues, false);
        }
    }

    /**
     * Writes one row per output segment, each repeating the audience ID values; with no segments,
     * a single row with null segment columns is written. For two segments S1 and S2, two rows are
     * written that differ only in the segment columns.
     */
    private void updateSegmentationOutputTable(Table segmentationOutputTable,
            BaseTableInfo inputTableInfo,
            FlowchartResult flowchartResult) throws DataAccessException {
        
        Map<String, Column> columnTypes = new HashMap<String, Column>();
        List<Map<String, Object>> columnvalues = new LinkedList<Map<String, Object>>();
        
        boolean isTypeSet = false;
        IAudienceID audienceId = flowchartResult.getAudienceId();

        Map<String, Object> columnValueMap = new HashMap<String, Object>();
        
        // add audience ID values
        for (String audienceIdField : audienceId.getComponentNames()) {
            String logicalColumnName = inputTableInfo.getAudienceIDToLogicalFieldMap().get(audienceIdField);
            logicalColumnName = (logicalColumnName == null) ? null : logicalColumnName.toLowerCase();
            if (!isTypeSet) {
                columnTypes.put(logicalColumnName, getColumn(segmentationOutputTable, logicalColumnName));
            }
            columnValueMap.put(logicalColumnName, audienceId.getComponentValue(audienceIdField));
        }
        
        if (!isTypeSet) {
            // add segment values
            columnTypes.put("Assigned_SegmentID", getColumn(segmentationOutputTable, "Assigned_SegmentID"));
            columnTypes.put("Assigned_SegmentName", getColumn(segmentationOutputTable, "Assigned_SegmentName"));
        }
        
        isTypeSet = true;

        Set<Segment> segments = flowchartResult.getOutputSegments();
        
        if (segments != null && !segments.isEmpty()) {
            for (Segment segment : segments) {
                columnValueMap.put("Assigned_SegmentID", segment.getSegmentId());
                columnValueMap.put("Assigned_SegmentName", segment.getSegmentName());

                // A copy is stored because columnValueMap is overwritten for the next segment.
                columnvalues.add(new HashMap<String, Object>(columnValueMap));
            }
        } else {
            columnValueMap.put("Assigned_SegmentID", null);
            columnValueMap.put("Assigned_SegmentName", null);
            columnvalues.add(columnValueMap);
        }
        
        if (!columnvalues.isEmpty()) {
            addValues(segmentationOutputTable.getFullTableName(), columnTypes, columnvalues, false);
        }

    }
    
    /**
     * Inserts the rows inside the two-attempt retry loop; columnTypes supplies the column metadata
     * for each key used in the row maps.
     */
    private void addValues(String tableName,
            Map<String, Column> columnTypes, 
            List<Map<String, Object>> columnvalues,
            boolean deleteFirst) throws DataAccessException {
        
        IFlowchartRuntimeDAO flowchartRuntimeDAO = DAOFactory.getFlowchartRuntimeDAO();
        
        int triedTimes = 0;
        while (triedTimes < 2) {
            try {
                flowchartRuntimeDAO.addValues(_dataSourceConfig, tableName, columnTypes, columnvalues, deleteFirst);
                break;
            } catch (DataAccessException dae) {
                triedTimes++;
                handleRetryException(dae, triedTimes);
            }
        }
        
    }

    /**
     * Turns a missing column into a DataAccessException that names both the column and the table.
     */
    private Column getColumn(Table table, String columnName)
            throws DataAccessException {
        
        Column column = table.getColumn(columnName);
        
        if (column == null)
        {
            throw new DataAccessException(InteractErrorCode.FLOWCHART_TEST_RUN_CANNOT_FIND_COLUMN, new Serializable[] {columnName, table.getFullTableName()});
        }
        
        return column;
    }

    /**
     * Row iterator form of getRowValues; with no audience ID the shortcut never applies, so this
     * always returns the DAO's iterator.
     */
    public IRowIterator getRowValueIterator(Set<String> columnNames, List<String> availabeTables, boolean isForOutput, DepAudienceLevel sortedByAudienceLevel) throws DataAccessException, FlowchartValidationException {
        return getColumnValueIterator(columnNames, null, availabeTables, isForOutput, sortedByAudienceLevel);
    }
    
    /**
     * Iterator form of getColumnsValues with the same parsing and validation; it returns an
     * AudienceIdIterator over the audience-ID values when the shortcut applies, and the DAO's
     * iterator otherwise.
     */
    public IRowIterator getColumnValueIterator(Set<String> columnNames, IAudienceID audienceId, List<String> availabeTables, boolean isForOutput, DepAudienceLevel sortByAudienceLevel) throws DataAccessException, FlowchartValidationException {
        List<ColumnInfo> columns = new LinkedList<ColumnInfo>();
        Map<String, Set<DimensionTableInfo>> tableInfoByBaseTableName= new HashMap<String, Set<DimensionTableInfo>>();
        Map<String, Set<ColumnInfo>> columnInfoByBaseTableName = new HashMap<String, Set<ColumnInfo>>();
        Set<BaseTableInfo> baseTableInfoList = new HashSet<BaseTableInfo>();

        for (String columnName : columnNames) {
            String[] elements = parseTableColumnNames(columnName, availabeTables, false);
            
            if (elements == null) {
                throw new FlowchartValidationException(InteractErrorCode.INVALID_TABLE_COLUMN_NAME, new Serializable[]{columnName});
            }
            
            // column name is the last element in the elements array
            String logicalColumnName = elements[elements.length-1];
            
            TableInfo tableInfo = null;
            Set<DimensionTableInfo> prevJoinTableInfoList = null;
            Set<DimensionTableInfo> thisJoinTableInfoList = null;
            for (int i=0; i<elements.length-1; i++) {
                tableInfo = _tableMapping.get(elements[i].toLowerCase());
                if (tableInfo == null)
                {
                    throw new FlowchartValidationException(InteractErrorCode.INVALID_TABLE_NAME, new Serializable[]{elements[i]});
                }
                
                thisJoinTableInfoList = tableInfoByBaseTableName.get(tableInfo.getLogicalName());
                if (thisJoinTableInfoList == null ) {
                    thisJoinTableInfoList = new HashSet<DimensionTableInfo>();
                    tableInfoByBaseTableName.put(tableInfo.getLogicalName(), thisJoinTableInfoList);
                    if (i==0)
                    {
                        if (!tableInfo.getIsBaseTable()) {
                            throw new FlowchartValidationException(InteractErrorCode.INVALID_TABLE_COLUMN_NAME, new Serializable[]{columnName});
                        }
                        else
                        {
                            baseTableInfoList.add((BaseTableInfo) tableInfo);
                        }
                    }
                    else
                    {
                        if (tableInfo.getIsBaseTable())
                        {
                            throw new FlowchartValidationException(InteractErrorCode.INVALID_TABLE_COLUMN_NAME, new Serializable[]{columnName});
                        }
                        else
                        {
                            prevJoinTableInfoList.add((DimensionTableInfo)tableInfo);
                        }
                    }
                }
                prevJoinTableInfoList = thisJoinTableInfoList;
            }
            
            if (  (tableInfo != null) && 
                  (tableInfo.getColumnInfo(logicalColumnName.toLowerCase()) != null) 
                )
            {
                // Unlike getColumnsValues, the logical name is kept here as written. The existence
                // check above and the lookups below are lower-cased.
                ColumnInfo columnInfo = new ColumnInfo(  logicalColumnName, // logical
                                                  tableInfo.getColumnInfo(logicalColumnName.toLowerCase()).getPhysicalColumnName(), // physical
                                                 tableInfo.getColumnInfo(logicalColumnName.toLowerCase()).getColumnType(), // type
                                                 tableInfo.getAliasName() );// alias
                columns.add(columnInfo);
 
                if (tableInfo.getIsBaseTable())
                {
                    Set<ColumnInfo> columnInfoList = columnInfoByBaseTableName.get(tableInfo.getLogicalName());

                    if (columnInfoList == null)
                    {
                        columnInfoList = new HashSet<ColumnInfo>();
                        columnInfoByBaseTableName.put(tableInfo.getLogicalName(), columnInfoList);
                    }
                    columnInfoList.add(columnInfo);
                }
            }
            else
            {
                throw new FlowchartValidationException(InteractErrorCode.INVALID_TABLE_COLUMN_NAME, new Serializable[]{columnName});
            }
        }

        // Same shortcut as in getColumnsValues; the requested names go to the iterator so it can
        // present the values under them.
        Map<String, List<Object>> columnValuesFromAudienceId = getColumnValuesFromAudienceId(columnNames, columns, audienceId, baseTableInfoList, tableInfoByBaseTableName, columnInfoByBaseTableName);
        
        if (columnValuesFromAudienceId != null) {
            return new AudienceIdIterator(columnValuesFromAudienceId, columnNames);
        }

        return getColumnValueIterator(columnNames, columns, baseTableInfoList, tableInfoByBaseTableName, columnInfoByBaseTableName, audienceId, isForOutput, sortByAudienceLevel);
    }

    /**
     * Obtains the DAO's row iterator inside the two-attempt retry loop. The loop ends only through
     * break or a rethrow, because the second failure always rethrows, so a normal return carries
     * the DAO's result.
     */
    private IRowIterator getColumnValueIterator(Set<String> columnNames, List<ColumnInfo> columnInfos,
                                                       Set<BaseTableInfo> baseTableInfoList, Map<String, Set<DimensionTableInfo>> tableInfoByBaseTableName, 
                                                       Map<String, Set<ColumnInfo>> columnInfoByBaseTableName, IAudienceID audienceId, boolean isForOutput,
                                                       DepAudienceLevel sortByAudienceLevel) throws DataAccessException, FlowchartValidationException
    {
        IFlowchartRuntimeDAO flowchartRuntimeDAO = DAOFactory.getFlowchartRuntimeDAO();
        IRowIterator results = null;
        
        int triedTimes = 0;
        while (triedTimes < 2) {
            try {
                results = flowchartRuntimeDAO.getColumnValueIterator(_dataSourceConfig, columnNames, columnInfos, baseTableInfoList, tableInfoByBaseTableName, columnInfoByBaseTableName, audienceId, isForOutput, sortByAudienceLevel);
                break;
            } catch (DataAccessException dae) {
                triedTimes++;
                
                handleRetryException(dae, triedTimes);
            }
        }
        return results;
    }
    
}
