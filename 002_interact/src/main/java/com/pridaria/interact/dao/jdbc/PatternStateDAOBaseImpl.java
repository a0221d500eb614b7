package com.pridaria.interact.dao.jdbc;

import com.unica.campaign.core.datamodel.metadata.Column;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.cache.loaderwriter.InteractDataAccessException;
import com.pridaria.interact.eventhandler.eventpatterns.state.EventPatternStateUtil;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternStatesForAudience;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.QueryUtil;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.util.Pair;
import com.pridaria.interact.util.dbaccess.DatabaseType;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;

/**	DAO for accessing Event Pattern State records in the database.
 * 	Note: this class is not threadsafe, and as such the responsibility for ensuring that records 
 * 	are updated atomically lies with the caller.
 */
public abstract class PatternStateDAOBaseImpl {

	private InteractLogger _logger;
	
	// This is read only and will be not changed once initialized
	private Map<String, TableInfo> tableInfoMap = new HashMap<String, TableInfo>();
	private Map<String, String> insertionSqlMap = new HashMap<String, String>();
	private Map<String, String> retrievalSqlMap = new HashMap<String, String>();
	private Map<String, String> updateSqlMap = new HashMap<String, String>();
	private AtomicBoolean initialized = new AtomicBoolean(false);
	
	protected PatternStateDAOBaseImpl() {}
			
	/**
	 * Initializes the this DAO.  Uses the given connection to read the table metadata for usage.
	 * This function will only be honored once as it expects that any metadata-changing operations will be performed at start-up time
	 * to avoid concurrency problems.
	 * @param conn the database connection for use while initializing this DAO.
	 * @throws InteractDataAccessException
	 */
	public final synchronized void initialize(Connection conn) throws InteractDataAccessException {
		// The flag is set only after the metadata is built. If createTableInfoMap throws, a later
		// call tries again.
		if (initialized.get())
			return;
		
		preInitialize();
		
		// Subclasses may return null from getLogger, in which case this class's own logger is
		// used. _logger is used everywhere without null checks, so initialize must run before any
		// other method.
		this._logger = getLogger();
		
		if (_logger == null)
			_logger = InteractLogger.getLogger(PatternStateDAOBaseImpl.class);
		
		// Attempt to get metadata.
		List<String> systemDefinedColNames = Arrays.asList("UpdateTime","State");
		createTableInfoMap(conn, systemDefinedColNames);
		
		initialized.set(true);
	}
	
	protected void preInitialize() { /* for derived classes' use */ }

	protected InteractLogger getLogger() { return null; }
	
	//returns a map of audience level string -> table name.
	protected abstract Map<String, String> getTableNames() throws InteractDataAccessException; 

	/**
	 * A TreeSet sorts the component names. The column list, the WHERE placeholders and the bound
	 * values are built from separate calls, so they line up only because each call iterates in
	 * this same sorted order.
	 */
	private Set<String> getAudienceIdComponents(IAudienceID audienceId) {
		return new TreeSet<String>(audienceId.getComponentNames());
	}
	
	private void createTableInfoMap(Connection conn, List<String> systemDefinedColNames) throws InteractDataAccessException {
		
		TableInfo tableInfo = null;
		Map<String, String> tableNames = getTableNames();
		for(Map.Entry<String,String> e : tableNames.entrySet()) {
			String audienceLevel = e.getKey();
			String tableName = e.getValue();

			if(_logger.isDebugEnabled())
				_logger.debug("creating eventPatternState TableInfoMap for audience level: "+audienceLevel);
			
			try {			
				Map<String, Column> columnMap = new LinkedHashMap<String, Column>();
				Set<ColumnInfo> userDefinedColumns = new HashSet<ColumnInfo>();
				
				// The query is run only to read column metadata, and it is built with "updateTime
				// is null" so that it matches no rows. Column names are taken from the table at
				// initialization time, so later schema changes are not seen until restart.
				ResultSet rs = conn.createStatement().executeQuery("select * from " + tableName  + " where updateTime is null");
				ResultSetMetaData metaData = rs.getMetaData();
				
				int columnCount = metaData.getColumnCount();
				for(int idx = 1; idx <= columnCount; ++ idx) {
					String columnName = metaData.getColumnName(idx);
					int columnType = metaData.getColumnType(idx);
					
					// Note: The column map and column list need to be built in the same order
					// in the current implementation of the eventPatternRequests table this is not important,
					// however that does not preclude them being added at a different time such that they could
					// become out of sync.
					//Note: the map is used to set individual columns, and the list is used to include the names in a select.
					columnMap.put(QueryUtil.caseInsensitive(columnName), new Column(columnName, 
							columnType, 
							metaData.getColumnTypeName(idx), 
							metaData.getScale(idx), 
							metaData.getPrecision(idx), 0,
							(metaData.isNullable(idx) == java.sql.ResultSetMetaData.columnNoNulls)));

					// The check is case-sensitive, so UpdateTime and State are excluded only when
					// the driver reports them in exactly this case.
					if(!systemDefinedColNames.contains(columnName))
						userDefinedColumns.add(new ColumnInfo(columnName,columnType));
				}
				
				tableInfo = new TableInfo(tableName, null, userDefinedColumns, columnMap, null); //assign to a local var for the debug statement.
				tableInfoMap.put(QueryUtil.caseInsensitive(audienceLevel), tableInfo);
				if(_logger.isDebugEnabled())
					_logger.debug("Table info for audience level: "+ QueryUtil.caseInsensitive(audienceLevel)+", " + tableInfo);
			} catch(SQLException ex) {
				_logger.error("Error while initializing event patters for audienceLevel=" + audienceLevel + " eventPatternStateTable=" + tableName, ex);
			}				
		}
	}
	
	
	public PatternStatesForAudience loadPatternState(Connection conn, IAudienceID audienceId) throws DataAccessException {
		String audienceLevel = audienceId.getAudienceLevel();
		TableInfo tableInfo = getTableInfo(audienceLevel);
		if (tableInfo == null)
			return null;
		
		Set<String> audienceComponents = getAudienceIdComponents(audienceId);
		// The SQL cache is keyed by the audience level as given, while tableInfoMap uses the
		// case-insensitive form. The cached text assumes every audience of a level has the same
		// component names.
		String sql = retrievalSqlMap.get(audienceLevel);
		if (sql == null) {
			String userColNames = getAudienceIdComponents(audienceComponents);
			sql = "SELECT " + " UpdateTime, State" + userColNames
					+ " FROM " + tableInfo.getTableName()
					+ " WHERE " + buildAudienceIDConditions(audienceComponents);
			retrievalSqlMap.put(audienceLevel, sql);
		}
		
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			int idx = 1;
			for (String component : audienceComponents) {
				Column colInfo = tableInfo.getColumnMap().get(QueryUtil.caseInsensitive(component));
				if (colInfo == null) {
					_logger.error("No column information for audience component " + component + " in audienceID " + audienceId);
					return null;
				}
				Object value = audienceId.getComponentValue(component);
				
				int colType = colInfo.getDataType();
				boolean added = setValueInQuery(stmt, idx++, colType, value);
				if (!added) {
					_logger.error("Unable to set value " + value + " for audience component " + component + " in audienceID " +  audienceId);
					return null;
				}
			}
			
			ResultSet rs = stmt.executeQuery();
			PatternStatesForAudience patternStates = null;
			// Only the first matching row is read. The query has no ordering, so if there are
			// several rows for one audience, which one is returned is up to the database.
			if (rs.next()) {
				long updateTime = rs.getLong("UpdateTime");
				patternStates = EventPatternStateUtil.createPatternStatesForAudience(audienceId, updateTime, rs.getBytes("State"));
			}
			return patternStates;
		} catch (Exception e) {
			DataSourceUtil.rollback(conn);
			throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[]{e.getLocalizedMessage()}, e);
		} finally {
			DataSourceUtil.closeStatement(stmt);
		}
	}

	
	/**
	 * This returns false when the value's Java type does not fit the column type. For example, a
	 * Date bound to a numeric column is not set. Numbers are always bound as double.
	 */
	private boolean setValueInQuery(PreparedStatement stmt, int idx, int colType, Object value) throws SQLException {
		boolean added = false;
		if (value == null) {
			if(_logger.isTraceEnabled())
				_logger.trace("inserting as NULL:"+value+","+idx);
			stmt.setNull(idx, colType);
			added = true;
			
		} else if (value instanceof Number && QueryUtil.isNumericDbType(colType)) {
			if(_logger.isTraceEnabled())
				_logger.trace("inserting as double:"+value+","+idx);
			stmt.setDouble(idx, ((Number) value).doubleValue());
			added = true;
			
		} else if (value instanceof Date && QueryUtil.isDateDbType(colType)) {
			if(_logger.isTraceEnabled())
				_logger.trace("inserting as date:"+value+","+idx);
			stmt.setTimestamp(idx, new Timestamp(((Date) value).getTime()));
			added = true;
			
		} else if (QueryUtil.isStringDbType(colType)) {
			if(_logger.isTraceEnabled())
				_logger.trace("inserting as string:"+value+","+idx);
			stmt.setString(idx, value.toString());
			added = true;
			
		}
		return added;
	}
	
	private String buildAudienceIDConditions(Set<String> audienceComponents) {
		// Each component produces "name=?", joined by AND. With no components the condition is
		// empty, which leaves a bare WHERE.
		StringBuilder buf = new StringBuilder();
		boolean first = true;
		for (String comp : audienceComponents) {
			if (!first) {
				buf.append(" AND ");
			} else {
				first = false;
			}
			
			buf.append(comp).append("=?");
		}
		
		return buf.toString();
	}
	
	/**
	 * Stores a PatternStatesForAudience.
	 * @param conn Connection to use.
	 * @param audienceId  ID of the audience whose pattern state will be stored
	 * @param states the states to be stored
	 * @return the number of rows inserted, 0 if no table is configured for the audience level
	 */
	public int addPatternState(Connection conn, IAudienceID audienceId, PatternStatesForAudience states) throws DataAccessException {
		TableInfo tableInfo = getTableInfo(audienceId.getAudienceLevel());
		if (tableInfo == null) {
			if(_logger.isDebugEnabled())
				_logger.debug("Persistence of Event Pattern State table is not configured for audience level "+audienceId.getAudienceLevel());
			return 0;
		}
		
		try {
			int recordsInserted = doInsertion(conn, tableInfo, audienceId, states);
			return recordsInserted;
		} catch(Exception e) {
			throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[]{e.getLocalizedMessage()}, e);		}
	}
	
	/**
	 * Does the data insertion for the addPatternState method.
	 * 
	 * @param conn
	 * @param tableInfo
	 * @param audienceId
	 * @param states
	 * @return the number of rows inserted
	 * @throws SQLException
	 * @throws IOException
	 * @throws DataAccessException 
	 */
	private int doInsertion(Connection conn, TableInfo tableInfo, IAudienceID audienceId, PatternStatesForAudience states) throws SQLException, IOException, DataAccessException {
		String audienceLevel = audienceId.getAudienceLevel();
		//first, build sql
		String sql = insertionSqlMap.get(audienceLevel);
		if (sql == null) {
			Set<String> audienceComponents = getAudienceIdComponents(audienceId);
			
			String userColNames = getAudienceIdComponents(audienceComponents);
			// With components a and b this produces "INSERT INTO T (UpdateTime, State,a,b) VALUES
			// (?,?,?,?)". The two fixed placeholders are followed by one placeholder per
			// component.
			sql = "INSERT INTO " + tableInfo.getTableName() + " (UpdateTime, State"
					+ userColNames + ") VALUES (?,?" + StringUtils.repeat(",?", audienceComponents.size()) + ")";
			
			insertionSqlMap.put(audienceLevel, sql);
		}
		
		//then, prepare statement
		PreparedStatement stmt = null;
		
		try {
			stmt = conn.prepareStatement(sql);
			// Holding the lock on states means the update time and the serialized bytes come from
			// the same snapshot, as long as other writers of states also lock on it.
			synchronized (states) {
				stmt.setLong(1, states.getLastUpdateTime());
				stmt.setBytes(2, EventPatternStateUtil.toByteArray(audienceId, states, false));
				// Components are bound starting at index 3, after UpdateTime and State.
				addAudienceIdComponents(stmt, 3, audienceId, tableInfo.getColumnMap());
			}
			
			int updateResult = stmt.executeUpdate();
			
			return updateResult;
		} finally {
			DataSourceUtil.closeStatement(stmt);
		}
	}
	
	private Pair<TableInfo, PreparedStatement> getStatement(Map<String, Pair<TableInfo, PreparedStatement>> stmtMap, DatabaseType dbType, Connection conn, IAudienceID audienceId) throws DataAccessException, SQLException {
		String audienceLevel = audienceId.getAudienceLevel();
		// Within one updatePatternStates call there is one prepared statement per audience level,
		// and it is reused for every audience of that level. Its TableInfo is the one looked up
		// when it was created.
		Pair<TableInfo, PreparedStatement> pair = stmtMap.get(audienceLevel);
		if (pair != null) return pair;
		
		TableInfo tableInfo = getTableInfo(audienceLevel);
		if (tableInfo == null)
			return null;
		String sql = updateSqlMap.get(audienceLevel);
		if (sql == null) {
			Set<String> audienceComponents = getAudienceIdComponents(audienceId);
			String tableName = tableInfo.getTableName();
			/**
			 * The update only touches the latest row of the audience whose UpdateTime is not after
			 * the update time read from the database, so that a writer holding stale pattern states
			 * does not overwrite states saved in the meantime by another writer.
			 */
			switch (dbType) {
				case DB2:
					sql = "update (select * from " + tableName + " where UpdateTime <= ? "
							+ constructWhereClauseForAudienceIDs("", audienceComponents) + " order by UpdateTime desc fetch first 1 rows only)"
							+ " set UpdateTime = ?, State = ?";
					break;
				case Oracle: {
					/**
					 *  The following code locates the last/latest update for a record and updates it only
					 *  if we are updating the record *after* the last/latest time.
					 */
					sql = "update " + tableName + " t1 set t1.UpdateTime = ?, t1.State = ? "
							+ "where rowid = (select rowid from (select * from " + tableName + " t2 where UpdateTime <= ? "
							+ constructWhereClauseForAudienceIDs("t2.", audienceComponents) + " order by UpdateTime desc) where rownum = 1)";
					break;
				}
				case SQLServer:
					sql = "update eps set UpdateTime = ?, State = ? from "
							+ "(select top 1 * from " + tableName + " where UpdateTime <= ? "
							+ constructWhereClauseForAudienceIDs("", audienceComponents) + " order by UpdateTime desc) as eps";
					break;
				case MYSQL:
					sql = "update " + tableName + " set UpdateTime = ?, State = ? where UpdateTime <= ? "
							+ constructWhereClauseForAudienceIDs("", audienceComponents) + " order by UpdateTime desc limit 1";
					break;
				default:
					// Only DB2, Oracle and SQL Server are handled. Any other type throws here on
					// the first audience.
					throw new RuntimeException("Unsupported database type for event pattern states: " + dbType);
			}
				
			updateSqlMap.put(audienceLevel, sql);
		}
		
		PreparedStatement stmt = conn.prepareStatement(sql);
		pair = new Pair<TableInfo, PreparedStatement>(tableInfo, stmt);
		stmtMap.put(audienceLevel, pair);
			
		return pair;
	}
	
	/**
	 * Updates the pattern states of multiple audiences, batched per audience level.
	 * 
	 * The update time of each row is set to the last update time of its pattern states.
	 * 
	 * @return the IDs of the audiences whose pattern states were persisted
	 */
	public Set<IAudienceID> updatePatternStates(DatabaseType dbType, Connection conn, Map<IAudienceID, PatternStatesForAudience> states) throws DataAccessException {
		Set<IAudienceID> succeededAudienceIDs = new HashSet<IAudienceID>(states.size());
		Map<String, Pair<TableInfo, PreparedStatement>> stmtMap = new HashMap<String, Pair<TableInfo, PreparedStatement>>();
		try {
			Map<String, List<IAudienceID>> processedAudienceIdMap = new HashMap<String, List<IAudienceID>>();
			for (Map.Entry<IAudienceID, PatternStatesForAudience> e : states.entrySet()) {
				IAudienceID audienceId = e.getKey();
				Pair<TableInfo, PreparedStatement> pair = getStatement(stmtMap, dbType, conn, audienceId);
				if (pair == null)
					continue;
				List<IAudienceID> processedAudienceIDs = processedAudienceIdMap.get(audienceId.getAudienceLevel());
				if (processedAudienceIDs == null) {
					processedAudienceIDs = new LinkedList<IAudienceID>();
					processedAudienceIdMap.put(audienceId.getAudienceLevel(), processedAudienceIDs);
				}
				
				processedAudienceIDs.add(audienceId);
				
				PreparedStatement stmt = pair.getRight();
				PatternStatesForAudience state = e.getValue();
				// The parameter order differs by database because it follows the placeholder order
				// in each SQL text. DB2 binds the old time, then the audience components, then the
				// new time and state. Oracle and SQL Server bind the new time and state first,
				// then the old time, then the components from index 4. If one of the SQL strings
				// in getStatement changes, this binding must change with it.
				switch (dbType) {
					case DB2:
						int idx = 1;
						// This binds the time last read from the database to "UpdateTime <= ?". If
						// another writer stored a newer row in the meantime, nothing matches, the
						// count is 0 and the audience is left out of the returned set.
						stmt.setLong(idx++, state.getDBLastUpdateTime());
						idx = addAudienceIdComponents(stmt, idx, audienceId, pair.getLeft().getColumnMap());
						stmt.setLong(idx++, state.getLastUpdateTime());
						stmt.setBytes(idx, EventPatternStateUtil.toByteArray(audienceId, state, false));
						break;
					case Oracle:
					case SQLServer:
					case MYSQL:
						stmt.setLong(1, state.getLastUpdateTime());
						stmt.setBytes(2, EventPatternStateUtil.toByteArray(audienceId, state, false));
						stmt.setLong(3, state.getDBLastUpdateTime());
						addAudienceIdComponents(stmt, 4, audienceId, pair.getLeft().getColumnMap());
						break;
					default:
						throw new RuntimeException("Unsupported database type for event pattern states: " + dbType);
				}

				stmt.addBatch();
				
				if (_logger.isTraceEnabled()) {
					_logger.trace("Writing pattern state for audience ID " + audienceId + ": " + state);
				}
			}
			
			// The update counts come back in addBatch order. processedAudienceIdMap kept the IDs
			// of each level in that same order, so results[idx] belongs to
			// processedAudienceIDs.get(idx).
			for (Map.Entry<String, Pair<TableInfo, PreparedStatement>> e : stmtMap.entrySet()) {
				int[] results = executeBatch(e.getValue().getRight(), _logger);
				List<IAudienceID> processedAudienceIDs = processedAudienceIdMap.get(e.getKey());
				
				int successCount = 0;
				for (int idx = 0 ; idx < processedAudienceIDs.size(); ++idx) {
					IAudienceID audienceId = processedAudienceIDs.get(idx);
					
					// The result array is indexed by list position, so each level's list must
					// receive exactly one ID for every addBatch call on that level's statement.
					int updateRes = results[idx];
					if (_logger.isTraceEnabled()) {
						_logger.trace("Update result for audience " + audienceId + ": " + updateRes);
					}
					
					// 1 means the row was updated; 0 and -2 are not counted as persisted but are
					// only logged at debug level, any other result is logged as a warning.
					if (updateRes == 1) {
						succeededAudienceIDs.add(audienceId);
						successCount++;
					} else if (updateRes == 0 || updateRes == -2) {
						if(_logger.isDebugEnabled()){
							StringBuilder msg = new StringBuilder("Unable to persist pattern state for audience ID: ").append(audienceId).append(" with SQL return value ").append(updateRes);
							_logger.debug(msg.toString());	
						}
						
					} else {
						StringBuilder msg = new StringBuilder("Error persisting pattern state for audience ID: ").append(audienceId).append(" with SQL return value ").append(updateRes);
						_logger.warn(msg.toString());
					}
				}
				
				if (_logger.isDebugEnabled()) {
					_logger.debug("Persisted " + successCount + " pattern states out of " + processedAudienceIDs.size() + " requested for audience level " + e.getKey());
				}
			}
			
			return succeededAudienceIDs;
		} catch (Exception e) {
			// A DataAccessException is rethrown as is, so it is not wrapped twice.
			if (e instanceof DataAccessException) {
				throw (DataAccessException)e;
			}
			throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[]{e.getLocalizedMessage()}, e);
		} finally {
			// Every statement created during the loop is closed, even if binding or executing one
			// of them failed.
			for (Pair<TableInfo, PreparedStatement> pair : stmtMap.values()) {
				DataSourceUtil.closeStatement(pair.getRight());
			}
		}
	}
	
	private TableInfo getTableInfo(String audienceLevel) throws DataAccessException {
		// Keys are normalized with QueryUtil.caseInsensitive on both put and get, so audience
		// level names match regardless of case.
		TableInfo tableInfo = tableInfoMap.get(QueryUtil.caseInsensitive(audienceLevel));
		if (tableInfo == null) {
			if(_logger.isDebugEnabled())
				_logger.debug("Event Pattern State table is not configured for audience level "+audienceLevel);
		}
		
		return tableInfo;
	}
	

	///////////////////////////////////////////////////////////////////// HELPER methods ///////////////////////////////////////////////////////////
	private String constructWhereClauseForAudienceIDs(String schemaPrefix, Set<String> userDefinedCols) {
		if(userDefinedCols == null)
			return "";
			
		StringBuffer names = new StringBuffer();
		for(String col : userDefinedCols) {
			names.append(" AND ").append(schemaPrefix).append(col).append("=?");
		}
		
		return names.toString();
	}	
	
	private String getAudienceIdComponents(Set<String> userDefinedCols) {	
		if(userDefinedCols == null)
			return "";
		
		StringBuffer names = new StringBuffer();
		for(String col : userDefinedCols) {
			names.append(",").append(col);
		}
		
		return names.toString();
	}

	
	/**
	 * Returns the next parameter index after adding the user-defined columns.
	 */
	private int addAudienceIdComponents(PreparedStatement stmt, int startingIdx, IAudienceID audienceId, Map<String, Column> columnMap) throws SQLException {
		int idx = startingIdx;
		// If a component has no column, it is skipped without advancing idx. Later values then
		// shift into earlier placeholders, so every component is expected to have a column.
		for (String component : getAudienceIdComponents(audienceId)) {
			Column colInfo = columnMap.get(QueryUtil.caseInsensitive(component));
			
			if (colInfo == null) {
				_logger.warn("No column information for audience component " + component); // should be in the table already
				continue;
			}
			
			Object value = audienceId.getComponentValue(component);
			// The result of add is not checked here. A value that does not fit its column leaves
			// that placeholder unbound, and the failure shows up when the statement runs.
			add(stmt,idx,colInfo.getDataType(),value);
			idx++;
		}
		
		return idx;
	}
	
	protected boolean add(PreparedStatement stmt, int idx, int colType, Object val) throws SQLException {
		boolean added = false;
		if(val == null) {
			stmt.setNull(idx, colType);
			added = true;
		} else if (val instanceof Number && QueryUtil.isNumericDbType(colType)){
			stmt.setDouble(idx, ((Number)val).doubleValue());
			added = true;
		} else if (val instanceof Date && QueryUtil.isDateDbType(colType)) {
			stmt.setTimestamp(idx, new Timestamp(((Date)val).getTime()));
			added = true;
		} else if(QueryUtil.isStringDbType(colType)) {
			stmt.setString(idx, val.toString());
			added = true;
		}
		return added;
	}
	

	/**
	 * Executes a batch statement; on failure logs the cause and the chained exceptions
	 * at info level before rethrowing.
	 * 
	 * @param stmt
	 * @param logger
	 * @return the update counts of the batch
	 * @throws SQLException
	 */
	private int[] executeBatch(PreparedStatement stmt, InteractLogger logger) throws SQLException {
		try {
			return stmt.executeBatch();
		} catch (SQLException e) {
			// Setting the system property "<QueryUtil class name>.hideChainedException" to true
			// turns off the extra logging. The exception is rethrown either way.
			if (logger != null && logger.isInfoEnabled() && !Boolean.getBoolean(QueryUtil.class.getName() + ".hideChainedException")) {
				Throwable t = e.getCause();
				if (t != null)
					logger.info("Cause:", t);
				
				// Identity tracking stops the loop if a driver chains an exception back to one
				// already seen, which would otherwise loop forever.
				IdentityHashMap<SQLException, Object> processedExceptions = new IdentityHashMap<SQLException, Object>();
				
				int idx = 0;
				SQLException ex = e.getNextException();
				while (ex != null && !processedExceptions.containsKey(ex)) {
					++idx;
					
					processedExceptions.put(ex, new Object());
					logger.info("Exception in chain " + idx, ex);
					ex = ex.getNextException();
				}
			}
			
			throw e;
		}
	}
}
