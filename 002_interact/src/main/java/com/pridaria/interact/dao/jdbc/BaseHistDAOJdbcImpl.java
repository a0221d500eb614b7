/*
 * Reads the metadata of a subclass-configured history table for each audience level and caches the
 * column layout in a per-audience map, then uses that layout to bind values into prepared
 * statements and to run external bulk loader commands. createTableInfoMap must run first, because
 * getTableInfo, getUserDefinedColumeNames and the binding helpers rely on the TableInfo entries it
 * stores in the map returned by getTableInfoMap. Subclasses supply the table names, the enable
 * flag, the service name and the shared map through the abstract hooks. loadData serialises loader
 * runs across processes by holding a row lock in UACI_SvcTableLock while each command runs in
 * order.
 */
package com.pridaria.interact.dao.jdbc;

import com.unica.afc.utils.StringUtil;
import com.unica.campaign.core.configuration.BooleanValue;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.datamodel.metadata.Column;
import com.unica.campaign.core.datamodel.metadata.Table;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.dbspecific.DBCommands;
import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.QueryUtil;
import com.pridaria.interact.services.BaseDataCache;
import com.pridaria.interact.services.FileSystemUtil;
import com.pridaria.interact.services.LoaderCommand;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.LearningConfig;
import com.pridaria.interact.util.LRUMap;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The BaseHistDAO implementation that uses JDBC API to retrieve data.
 * 
 */
@SuppressWarnings("unchecked")
public abstract class BaseHistDAOJdbcImpl {
    
    /**
     * Created per instance with the concrete subclass, so log output is attributed to the subclass
     * rather than to this base class.
     */
    protected InteractLogger logger = InteractLogger.getLogger(getClass());
    
    /**
     * Shared lock table used by loadData; each row is keyed by the value in the TableName column,
     * so loads of different tables take different rows.
     */
    protected static final String SVC_TABLE_LOCK_NAME = "UACI_SvcTableLock";
    protected static final String SVC_TABLE_LOCK_COLUMN_NAME = "TableName";
    
    /** The lockTimeoutInMs value for JDBC connection */
    protected static final int LOCK_TIME_OUT_MS = 10000;
    
    /**
     * Read once for each instance as it is constructed; when the system property is absent, the
     * underflow clamp in isUnderFlow is switched off entirely.
     */
    final String UNDERFLOW_THRESHOLD_PARAM = System.getProperty("PREVENT_UNDERFLOW_BENEATH", null);
    /**
     * A value that Double.parseDouble cannot read throws NumberFormatException while the instance
     * is being constructed; with no property the threshold falls back to Double.MIN_VALUE, which
     * is never used because isUnderFlow also checks the property.
     */
    final double UNDERFLOW_THRESHOLD = (UNDERFLOW_THRESHOLD_PARAM!=null) ? Double.parseDouble(UNDERFLOW_THRESHOLD_PARAM) : Double.MIN_VALUE;
    

    /**
     * Builds one TableInfo per enabled audience level in a single transaction on one connection,
     * so the table-name updates from updateConfigdTableNamesInDB are committed only if every level
     * succeeds; any failure rolls all of them back.
     */
    protected void createTableInfoMap(DataSourceConfig dataSourceConfig,
                                String primaryKeyColName, String[] systemDefinedColNames) throws SystemException, DataAccessException {
        // The map is owned by the subclass and is also read by getTableInfo and
        // getUserDefinedColumeNames, so entries written here become visible to those lookups.
        LRUMap<BaseDataCache.DataCacheKey, TableInfo> tableInfoMap = getTableInfoMap();
        // These trackers exist only so the generic catch block can report which level and tables
        // were being processed when an error occurred.
        String currentAudienceLevel = null;
        String currentTableName = null;
        String currentSubTableName = null;
        Connection conn = null;
        try {
            // Auto-commit is turned off right after connecting so that the name updates and the
            // metadata reads stay inside the transaction that is committed or rolled back below.
            conn = DataSourceUtil.getConnectionWithRetries(dataSourceConfig);
            conn.setAutoCommit(false);
            
            List<String> audienceLevels = ConfigurationManager.getInstance().getProfileBean().getAudienceLevels();
            for (String audienceLevel : audienceLevels) {
                if (logger.isDebugEnabled()) logger.debug("creating TableInfoMap for audience level:" + audienceLevel);
                currentAudienceLevel = audienceLevel;
                ProfileForAudienceBean config = ConfigurationManager.getInstance().getProfileForAudienceBean(audienceLevel);
                // A level listed in the profile but with no configuration stops the whole build,
                // and the SystemException catch rolls back names already written for earlier
                // levels.
                if (config == null) {
                    logger.error("Could not find configuration for audience level ('" + audienceLevel + "') when setting up database table meta data");
                    throw new SystemException(InteractErrorCode.AUDIENCE_LEVEL_NOT_CONFIGURED, new Serializable[]{audienceLevel});
                }
                
                // This skips only the current audience level. No tableInfo is stored for it, and
                // later audience levels are still processed.
                if (!isFeatureEnabledForThisAudienceLevel(audienceLevel)) {
                    // the features for this audience level is disabled
                    continue;
                }
                
                // store the configured table names in the DB
                String tableName = getConfigdTableName(config);
                String subTableName = getConfigdSubTableName(config);
                currentTableName = tableName;
                currentSubTableName = subTableName;
                // Written before the columns are discovered, so a later failure for this level
                // rolls this update back together with the rest.
                updateConfigdTableNamesInDB(conn, audienceLevel, tableName, subTableName);
                
                // A LinkedHashMap keeps columns in database ordinal order; keys are the names
                // normalised by QueryUtil.caseInsensitive.
                Map<String, Column> columnMap = new LinkedHashMap<String, Column>();
                Set<ColumnInfo> userDefinedColumnInfo = discoverUserDefinedCols(conn, tableName, primaryKeyColName, systemDefinedColNames, columnMap);
                Map<String, Column> subTableColumnMap = null;
                // Sub-table metadata is fetched only when a sub-table name is configured;
                // otherwise the TableInfo receives a null sub-table column map.
                if (!StringUtil.isBlank(subTableName)) {
                    Table subTable = DAOFactory.getMetadataDAO().getTableColumnMetadata(conn, subTableName, dataSourceConfig.getSchemaName(), false);
                    subTableColumnMap = subTable.getColumnMap();
                }
                TableInfo tableInfo = new TableInfo(tableName, subTableName, userDefinedColumnInfo, columnMap, subTableColumnMap);
                // A repeated run replaces the earlier entry for the same audience level.
                tableInfoMap.put(new BaseDataCache.DataCacheKey(audienceLevel), tableInfo);
                if (logger.isDebugEnabled()) logger.debug("Table info for audience level: " + QueryUtil.caseInsensitive(audienceLevel) + ", " + tableInfo);
            }
            // Reached only after every level has been processed; an exception anywhere in the loop
            // skips the commit.
            conn.commit();
        } catch (SystemException e) {
            DataSourceUtil.rollback(conn);
            throw e;
        } catch (Exception e) {
            DataSourceUtil.rollback(conn);
            logger.error("Exception while processing: audienceLevel=" + currentAudienceLevel + " table=" + currentTableName + " subTable=" + currentSubTableName);
            throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[]{e.getLocalizedMessage()}, e);
        } finally {
            // Runs on both success and failure, so the connection is handed back even when an
            // exception is propagating.
            DataSourceUtil.closeConnection(conn, true);
        }
    }
    
    
    /**
     * Hook for the subclass to choose, from the audience configuration, which main table this
     * service writes.
     */
    protected abstract String getConfigdTableName(ProfileForAudienceBean config);
    
    
    
    /**
     * A blank or null result means the audience level has no sub-table, and no sub-table metadata
     * is read for it.
     */
    protected abstract String getConfigdSubTableName(ProfileForAudienceBean config);
    
    
    
    /**
     * Called inside the open transaction of createTableInfoMap, so its changes are committed or
     * rolled back with the rest.
     */
    protected abstract void updateConfigdTableNamesInDB(Connection conn, String audienceLevel, String tableName, String subTableName) throws SQLException;



    /**
     * The primary-key IS NULL filter is used only to obtain result-set metadata for the full
     * column list; no rows are read. Every column goes into columnMap, but only columns missing
     * from systemDefinedColNames are returned as user-defined.
     */
    private Set<ColumnInfo> discoverUserDefinedCols(Connection conn, String tableName, String primaryKeyColName, String[] systemDefinedColNames,
                                                    Map<String, Column> columnMap) throws SQLException, SystemException {
        String sql = "SELECT * FROM " + tableName + " WHERE " + primaryKeyColName + " IS NULL";
        if (logger.isDebugEnabled()) logger.debug("discoverUserDefinedCols(): Executing SQL Query: " + sql);
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        ResultSetMetaData metaData = rs.getMetaData();
        // Each system column must exist. If any is missing, the service is disabled through
        // setEnableLog and the exception ends createTableInfoMap for every level.
        String missingColNames = this.validateSystemDefinedColNames(metaData, systemDefinedColNames);
        if (missingColNames.length()>0){
            this.setEnableLog(new BooleanValue(new PropertyPath(""), false));
            logger.error("'" + missingColNames + "' system defined columns are missing in the table '" + tableName + "'. The service has been disabled.");
            throw new SystemException(InteractErrorCode.SYSTEM_COLUMNS_MISSING, new Serializable[]{missingColNames, tableName, this.getServiceName()});
        }
        // Insertion order follows the column index, and this same order is later used both for the
        // SQL column list and for parameter binding, so the two stay aligned.
        Set<ColumnInfo> cols = new LinkedHashSet<ColumnInfo>();
        int columnCount = metaData.getColumnCount();
        for (int colIdx=1; colIdx<=columnCount; colIdx++) {
            String colName = metaData.getColumnName(colIdx);
            Column column = new Column(
                    colName, 
                    metaData.getColumnType(colIdx), 
                    metaData.getColumnTypeName(colIdx), 
                    metaData.getColumnDisplaySize(colIdx), 
                    metaData.getPrecision(colIdx), 
                    metaData.getScale(colIdx), 
                    colIdx, 
                    metaData.isNullable(colIdx) != ResultSetMetaData.columnNoNulls
            );
            columnMap.put(QueryUtil.caseInsensitive(colName), column);
            // Example: with system names {"ID","TS"}, a table with columns ID, TS and SCORE yields
            // a single user-defined column, SCORE.
            if (!containsCaseInsenstive(systemDefinedColNames, colName)) {
                cols.add(new ColumnInfo(colName, metaData.getColumnType(colIdx)));
            }
        }
        return cols;
    }

    /**
     * Compares names after QueryUtil.caseInsensitive normalisation on both sides; an empty array
     * always returns false.
     */
    private static boolean containsCaseInsenstive(String[] strArr, String txt) {
        String txtLower = QueryUtil.caseInsensitive(txt);
        for (int idx=0; idx<strArr.length; idx++) {
            if (QueryUtil.caseInsensitive(strArr[idx]).equals(txtLower)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Used to switch the service off when its table lacks required system columns.
     */
    protected abstract void setEnableLog(BooleanValue booleanValue);

    /**
     * Appears in the SYSTEM_COLUMNS_MISSING error so that the message identifies the affected
     * service.
     */
    protected abstract String getServiceName();

    /**
     * Must return the same map instance on every call, because entries are written in one method
     * and read in others.
     */
    protected abstract LRUMap<BaseDataCache.DataCacheKey, TableInfo> getTableInfoMap();
    

    /**
     * Levels for which this returns false get no TableInfo, so getTableInfo later logs an error
     * and returns null for them.
     */
    protected abstract boolean isFeatureEnabledForThisAudienceLevel(String audienceLevel);

    /**
     * Returns null when createTableInfoMap stored nothing for the level, for example when the
     * feature was disabled for it; callers must handle that case. Otherwise the audience ID
     * components are checked against the user-defined columns on every lookup.
     */
    protected TableInfo getTableInfo(String audienceLevel, Set<String> componentNames) {
        TableInfo tableInfo = getTableInfoMap().get(new BaseDataCache.DataCacheKey(audienceLevel));
        if (tableInfo == null) {
            logger.error("Could not find table info in map for audience level: " + audienceLevel);
            return null;
        }
        tableInfo.checkAudienceIDColsVsUserDefCols(componentNames);
        if (logger.isDebugEnabled()) logger.debug("Returning table info for audience level: " + QueryUtil.caseInsensitive(audienceLevel) + ", " + tableInfo);
        return tableInfo;
        
    }

    /**
     * Binds one parameter for each user-defined column, starting at startingIdx, and returns the
     * next free index. Example: starting at 3 with two columns, it binds 3 and 4 and returns 5, so
     * the caller can keep binding from there.
     */
    protected int addUserDefinedVars(
            PreparedStatement stmt, int startingIdx, 
            Set<ColumnInfo> userDefinedCols, 
            Map<String, Object> userDefinedVars
            ) throws SQLException {
        int idx = startingIdx;
        for (ColumnInfo col : userDefinedCols) {
            try {
                boolean added = false;
                // The lookup uses the exact column name as read from metadata. A variable that is
                // absent or keyed with different case is null here, and add then binds SQL NULL.
                Object val = userDefinedVars.get(col.getColumnName());
                if (logger.isDebugEnabled()) { 
                    int colType = col.getColumnType();
                    String colNameString = col.getColumnName();
                    String colTypeString = QueryUtil.getColumnTypeString(colType);
                    String valueString = (val==null) ? "null" : String.valueOf(val );
                    String valueClassNameString = (val==null) ? "null" : val.getClass().getSimpleName(); 
                    // Flags values equal to LearningConfig.MAX_VALUE in the debug line so they
                    // stand out in the log.
                    boolean bIsMaxDouble = ((val!=null) && (val instanceof Double) && (((Double) val).doubleValue() == LearningConfig.MAX_VALUE ));
                    String isMaxDoubleWarningString = bIsMaxDouble ? "[Double.MAX_DOUBLE]" : "";
                    logger.debug(String.format(
                            "About to add uservar %s [%s] at index %d with value %s [%s] %s", 
                            colNameString, colTypeString, idx, valueString, valueClassNameString, isMaxDoubleWarningString));
                }
                added = add(stmt, idx, col.getColumnType(), val);
                if (added) {
                    if (logger.isDebugEnabled()) logger.debug("Added user defined value: " + col.getColumnName() + "=" + val + " at index " + idx);
                } else {
                    logger.warn("Unable to add user defined value: " + col.getColumnName() + "=" + val + " at index " + idx);
                }
                // The index advances even when add reports false, so each column still consumes
                // exactly one parameter position and later parameters are not shifted.
                idx++;
                
            } catch (Exception ex) {
                logger.error("Error occurred while processing column " + col.getColumnName() + " (" + col.getColumnType() + ") at index " + idx, ex);
                // SQLExceptions are passed through unchanged; any other exception is wrapped
                // unchecked because the method declares only SQLException.
                if (ex instanceof SQLException) {
                    throw (SQLException) ex;
                } else {
                    throw new RuntimeException(ex);
                }
            }
        }
        return idx;
    }

    
    /**
     * Replaces a tiny non-zero Double with 0.0 only when PREVENT_UNDERFLOW_BENEATH is set.
     * Example: with the property set to 1E-300, the value -1E-310 has an absolute value below the
     * threshold and becomes 0.0, while 0.0 itself and non-Double numbers such as Float are
     * returned unchanged.
     */
    public Object isUnderFlow(Object value) {
    	boolean bFixUnderflow = UNDERFLOW_THRESHOLD_PARAM != null && value instanceof Double && ((Double)value).doubleValue()!=0.0d && 
				Math.abs(((Double)value).doubleValue()) < UNDERFLOW_THRESHOLD; 
		if (bFixUnderflow) {
			value = 0.0d;
		}
		return value;
    }    
    
    
    
    
    /**
     * Chooses the JDBC setter from both the Java value type and the SQL column type, testing the
     * branches in order. A type mismatch, such as a String bound to a numeric column, falls
     * through to the final branch and is stored as NULL with a warning. Every branch here sets
     * added to true.
     */
    protected boolean add(PreparedStatement stmt, int idx, int colType, Object value) throws SQLException {
        boolean added = false;
        if (value == null) {
            if (logger.isTraceEnabled()) logger.trace("inserting as NULL:" + value + "," + idx);
            stmt.setNull(idx, colType);
            added = true;
        } else if (value instanceof Number && QueryUtil.isNumericDbType(colType)) {
        	// Only this numeric path applies the underflow clamp; every Number, including Long and
        	// Integer, is then bound through setDouble.
        	value = isUnderFlow(value);
            if (logger.isTraceEnabled()) logger.trace("inserting as double:" + value + "," + idx);
            stmt.setDouble(idx, ((Number)value).doubleValue());
            added = true;
        } else if (value instanceof EventPatternStatus && QueryUtil.isNumericDbType(colType)) {
            // insert as an integer
            if (logger.isTraceEnabled()) logger.trace("inserting as double:" + value + "," + idx);
            // An EventPatternStatus is stored as its integer code through getNumericValue, not as
            // text.
            stmt.setInt(idx, ((EventPatternStatus) value).getNumericValue());
            added = true;
        } else if (value instanceof Date && QueryUtil.isDateDbType(colType)) {
            if (logger.isTraceEnabled()) logger.trace("inserting as date:" + value + "," + idx);
            // A java.util.Date is converted by its millisecond time, so java.sql subclasses of
            // Date also take this path.
            stmt.setTimestamp(idx, new Timestamp(((Date)value).getTime()));
            added = true;
        } else if (value instanceof CharSequence && QueryUtil.isStringDbType(colType)) {
            if (logger.isTraceEnabled()) logger.trace("inserting as string:" + value + "," + idx);
            stmt.setString(idx, value.toString());
            added = true;
        } else {
            // Insert Null for unrecognized types.
            boolean bRecognizedColumnType = (value==null) || QueryUtil.isNumericDbType(colType) || QueryUtil.isDateDbType(colType) || QueryUtil.isStringDbType(colType);
            boolean bRecognizedObjectType = (value==null) || (value instanceof Number) || (value instanceof Date) || (value instanceof CharSequence);
            logger.warn(String.format(
                    "Unrecognized Value Type or Column Type - inserting as NULL:  index=%d  value=%s  valueType=%s  recognizedObjectType=%b  colType=%d  colTypeString=%s  recognizedColumnType=%b", 
                    idx, "" + value, QueryUtil.getObjectTypeString(value), bRecognizedObjectType, colType, QueryUtil.getColumnTypeString(colType), bRecognizedColumnType));
            stmt.setNull(idx, colType);
            added = true;
        }
        return added;
    }



    /**
     * Binds each audience ID component in set order and returns the next free parameter index. A
     * Long or Double component keeps its native type, a Date becomes a Timestamp, and any other
     * type is bound as its toString text regardless of the column type.
     */
    protected int addAudienceID(PreparedStatement stmt, int startingIdx, Set<ColumnInfo> audienceIDCols, IAudienceID audienceID) throws SQLException {
        int idx = startingIdx;
        for (ColumnInfo col : audienceIDCols) {
            boolean added = false;
            // A component that the audience ID does not have is bound as SQL NULL using the
            // column's declared type.
            Object val = audienceID.getComponentValue(col.getColumnName());
            if (val == null) {
                stmt.setNull(idx, col.getColumnType());
                added = true;
            } else if (val instanceof Long) {
                stmt.setLong(idx, (Long)val);
                added = true;
            } else if (val instanceof Double) {
                stmt.setDouble(idx, (Double)val);
                added = true;
            } else if (val instanceof Date) {
                stmt.setTimestamp(idx, new Timestamp(((Date)val).getTime()));
                added = true;
            } else {
                stmt.setString(idx, val.toString());
                added = true;
            }
            
            if (added) {
                if (logger.isDebugEnabled()) logger.debug("Added audience id component: " + col.getColumnName() + "=" + val + " at index " + idx);
                idx++;
            } else {
                logger.warn("Unable to add audience id component: " + col.getColumnName() + "=" + val + " at index " + idx);
            }
        }
        return idx;
    }
    
    
    
    /**
     * Returns the names in a new HashSet, so no column order is kept. An audience level without a
     * TableInfo yields the shared immutable empty set, which callers must not modify.
     */
    public Set<String> getUserDefinedColumeNames(String audienceLevel) {
        
        TableInfo tableInfo = getTableInfoMap().get(new BaseDataCache.DataCacheKey(audienceLevel));
        if (tableInfo != null && tableInfo.getUserDefinedCols() != null) {
            Set<String> colNames = new HashSet<String>();
            for (ColumnInfo col : tableInfo.getUserDefinedCols()) {
                colNames.add(col.getColumnName());
            }
            return colNames;
        }
        return Collections.EMPTY_SET;
    }
    

    
    /**
     * Each name is double-quoted and preceded by a comma so that the result can be appended after
     * an existing column list. Example: columns A and B give ,"A","B"; a null or empty set gives
     * "".
     */
    protected String concatenateColumnNamesForSQL(Set<ColumnInfo> columnInfos) {
        if (columnInfos == null) return "";
        StringBuffer names = new StringBuffer();
        for (ColumnInfo col : columnInfos) {
            names.append(",\"").append(col.getColumnName()).append("\"");
        }
        return names.toString();
    }
    
    
    /**
     * Matches case-insensitively by upper-casing both sides and returns the missing names joined
     * by commas in input order. Example: table columns {id, ts} and required {"ID","Score","Flag"}
     * give "Score,Flag"; an empty string means nothing is missing.
     */
    private String validateSystemDefinedColNames(ResultSetMetaData metaData, String[] systemDefinedColNames) throws SQLException{
        StringBuffer missingColNames = new StringBuffer();
        int colCount = metaData.getColumnCount();
        Set<String> cols = new HashSet<String>();
        for (int i = 1; i <= colCount; i++){
            cols.add(metaData.getColumnName(i).toUpperCase());
        }
        for (String colName : systemDefinedColNames){
            if (!cols.contains(colName.toUpperCase())){
                if (missingColNames.length()>0){
                    missingColNames.append(",");                
                }
                missingColNames.append(colName);
            }
        }
        return missingColNames.toString();
    }
    
    
    /**
     * Load data by running the loader commands while holding the service table lock.
     * @param dataSourceConfig
     * @param lockTableName
     * @param loaderCommands
     * @param workDirectory
     * @throws DataAccessException
     */
    public void loadData(DataSourceConfig dataSourceConfig, String lockTableName, List<LoaderCommand> loaderCommands, String workDirectory)
                                                                                                            throws DataAccessException {
        
        // All loader commands run while the lock row is held on this connection, and the final
        // commit or rollback ends that transaction.
        Connection conn = null;
        try {
            if (logger.isDebugEnabled()) logger.debug("Connect to Data Source: " + dataSourceConfig.toString());
            conn = DataSourceUtil.getConnectionWithRetries(dataSourceConfig);
            conn.setAutoCommit(false);
            
            
            int retryTimes = 0;
            // This loop has no retry limit: each failed attempt closes the connection, waits
            // LOCK_TIME_OUT_MS (10 s), reconnects and tries again until the lock is acquired.
            while (!acquireTableLock(conn, dataSourceConfig.getDbType(), SVC_TABLE_LOCK_NAME, SVC_TABLE_LOCK_COLUMN_NAME, lockTableName, LOCK_TIME_OUT_MS)) {
                DataSourceUtil.closeConnection(conn, true);
                retryTimes++;
                logger.warn(
                        "When running database loader (workDirectory=" + workDirectory + "), " + 
                        "failed to acquire the table lock. "+
                        "Retried " + retryTimes + " times so far. Sleeping for " + LOCK_TIME_OUT_MS  + " milliseconds before trying again."
                );
                try {
                    Thread.sleep(LOCK_TIME_OUT_MS);
                } catch (InterruptedException e) {
                    // The interrupt is only logged; the loop continues and attempts the lock
                    // again.
                    logger.error(e);
                }
                
                // Re-acquire the data connection before re-trying
                conn = DataSourceUtil.getConnectionWithRetries(dataSourceConfig);
                conn.setAutoCommit(false);
            }
            
            int returnCode;
            // Commands run strictly in list order, and the first one that throws or exits non-zero
            // rolls back, skips the rest and throws.
            for (LoaderCommand loaderCommand : loaderCommands) {
                try {
                    returnCode = FileSystemUtil.executeCommand(loaderCommand, workDirectory);
                } catch (Exception e) {
                    DataSourceUtil.rollback(conn);
                    logger.error("Loader Error (loaderCommand=" + loaderCommand.getLoaderCommandForLogging() + ";workDirectory=" + workDirectory + "): " + e.getMessage());
                    throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[]{e.getLocalizedMessage()}, e);
                }
                if (returnCode != 0) {
                	DataSourceUtil.rollback(conn);
                    logger.error("Loader Error (loaderCommand=" + loaderCommand.getLoaderCommandForLogging() + ";workDirectory=" + workDirectory + ") return code: " + returnCode);
                    throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[]{"Loader Error: retCode=" + returnCode});
                }
            }
            // Reached only when every command returned 0.
            conn.commit();
        } catch (SQLException e) {
        	DataSourceUtil.rollback(conn);
            logger.error("When running database loader (workDirectory=" + workDirectory + "), Database Error: " + e.getMessage());
            throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[]{e.getLocalizedMessage()}, e);
        } finally {
            DataSourceUtil.closeConnection(conn, true);
        }
    }
    
    
    /**
     * Try to acquire a table lock. If there is no entry in the table, insert an entry in the table so that next time
     * can get the lock.
     * @param conn
     * @param dbType
     * @param tableName
     * @param columnName
     * @param columnValue
     * @param lockTimeOutInMs
     *  
     * @return true if acquired the lock successfully
     * @throws DataAccessException
     */
    private boolean acquireTableLock(Connection conn, String dbType, String tableName, String columnName, 
            String columnValue, int lockTimeOutInMs) throws DataAccessException {
        // Returns true only when the DB-specific lock query returns a row for columnValue. SQL
        // errors are logged and turned into false, so loadData waits and retries instead of
        // failing.
        boolean lockAcquired = false;
        Statement preLockStmt = null;
        PreparedStatement lockStmt = null;
        ResultSet resultSet = null;
        try {
            // Some database types may have no separate timeout statement; a blank query skips this
            // step.
            String query =  DBCommands.getSetLockTimeOutQuery(dbType, lockTimeOutInMs);
            if (!StringUtil.isBlank(query)) {
                if (logger.isDebugEnabled()) logger.debug("Executing SQL Query: " + query);
                preLockStmt = conn.createStatement();
                preLockStmt.execute(query);
            }
            
            // If DBCommands gives no lock-row query for the dbType, nothing is executed and the
            // method returns false.
            query =  DBCommands.getLockRowQuery(dbType, tableName, columnName, lockTimeOutInMs);
            if (!StringUtil.isBlank(query)) {
                if (logger.isDebugEnabled()) logger.debug("acquireTableLock(): Executing SQL Query: " + query);
                lockStmt = conn.prepareStatement(query);
                lockStmt.setString(1, columnValue);
                resultSet = lockStmt.executeQuery();
                lockAcquired = resultSet.next();
                if (!lockAcquired) {
                    // On first use for a table name, the row is created and committed on its own,
                    // then the lock query runs once more to take it.
                    query =  "INSERT INTO " + tableName + " (" + columnName + ") VALUES (?)";
                    if (logger.isDebugEnabled()) logger.debug("Entry does not exist in the lock table. Executing SQL Query: " + query);
                    PreparedStatement insertStmt = conn.prepareStatement(query);
                    insertStmt.setString(1, columnValue);
                    try {
                        insertStmt.executeUpdate();
                        conn.commit();
                    } catch (SQLException e) {
                        // Ignore the exception. This is likely because the entry is already created by another thread after we found out the entry
                        // does not exist in the lock table.
                    } finally {
                        DataSourceUtil.closeStatement(insertStmt);
                    }
                    
                    // Attempt to get the lock
                    resultSet.close();
                    // The lock statement is re-executed after the insert, because the first result
                    // set was empty and cannot reflect the new row.
                    resultSet = lockStmt.executeQuery();
                    lockAcquired = resultSet.next();
                }
            }
            
        } catch (SQLException e) {
            // Rolls back whatever this attempt started so that the connection closed by loadData
            // carries no partial work.
            DataSourceUtil.rollback(conn);
            logger.warn("When running database loader, failed to get the table lock (" + columnName + "=" + columnValue + " in Table " + tableName + "). Database Error: " + e.getMessage(), e);
        } finally {
            // The statements and the result set are released on every path, including after an
            // exception.
            DataSourceUtil.closeStatement(preLockStmt);
            DataSourceUtil.closeStatement(lockStmt);
            DataSourceUtil.closeResultSet(resultSet);
        }
        return lockAcquired;
    }
}
