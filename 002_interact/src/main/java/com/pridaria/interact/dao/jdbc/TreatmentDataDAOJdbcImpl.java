/*
 * Stores raw treatment records in one table per audience level over JDBC, and reads them back,
 * marks them contacted and purges old ones. Each record holds a treatment code, the presented
 * offer, a present date, an IP name, a contacted flag and JSON details. initialize must run first:
 * it resolves the data source and reads each configured table's column names and SQL types into
 * tableInfoMap, which every later call consults. Each public operation opens its own connection,
 * builds SQL on first use and caches it per audience level, binds audience-id values by column
 * type, then commits on success or rolls back on any failure. Writes are grouped by audience level
 * and sent as JDBC batches.
 */
package com.pridaria.interact.dao.jdbc;

import com.unica.campaign.core.datamodel.metadata.Column;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.interact.api.OfferUtil;
import com.pridaria.interact.cache.loaderwriter.InteractDataAccessException;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.DataSourceConfig;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean;
import com.pridaria.interact.dao.ITreatmentDataDAO;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.runtime.QueryUtil;
import com.pridaria.interact.services.contact.PresentedOffer;
import com.pridaria.interact.services.contact.TreatmentData;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.IOfferCode;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.NamingException;

import org.apache.commons.json.JSONException;
import org.apache.commons.lang.StringUtils;

/**
 * JDBC implementation of persisting raw treatment data
 */
public class TreatmentDataDAOJdbcImpl implements ITreatmentDataDAO {
    private InteractLogger _logger = InteractLogger.getLogger(TreatmentDataDAOJdbcImpl.class);
    
    /**
     * JNDI name that every getConnection call uses, set once by initialize from the "datasource"
     * parameter or else from the system tables data source configuration.
     */
    private String dsName; 
    
    /**
     * Filled only by initialize; an audience level missing here makes loads return null and makes
     * inserts, updates and deletes skip that level.
     */
    private Map<String,TableInfo> tableInfoMap = new HashMap<String,TableInfo>(); // key is caseInsensitive audience level
    
    /**
     * SQL caches keyed by the audience level string exactly as the audience id reports it, not
     * case-folded. Each entry is built from the component names of the first call for that level.
     * Every audience id of one level must therefore report the same component names in the same
     * iteration order, so that the cached placeholders line up with the values bound later.
     */
    private Map<String,String> insertionSqlMap = new HashMap<String,String>();
    private Map<String,String> retrievalByTrmtCodeSqlMap = new ConcurrentHashMap<String,String>();
    private Map<String,String> retrievalByOfferCodeSqlMap = new ConcurrentHashMap<String,String>();
    private Map<String,String> updateSqlMap = new HashMap<String,String>();
    private Map<String,String> deleteSqlMap = new HashMap<String,String>();
    /**
     * Set only after the table metadata has loaded, so after a failed initialize a later call
     * tries again; after a success, further calls return at once.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    
    
    /**
     * {@inheritDoc}
     */
	public synchronized final void initialize(Map<String, String> parameters) throws InteractDataAccessException {
		// The method is synchronized, so this check and the later set cannot interleave between
		// two callers.
		if (initialized.get())
			return;
		
    	this.dsName = parameters == null ? null : parameters.get("datasource");
		if (this.dsName == null) {
			DataSourceConfig dsConfig = ConfigurationManager.getInstance().getRuntimeBean().getSystemTablesDataSource();
        	this.dsName = dsConfig.getJndiName();
        }

    	Connection conn = null;
        try {
            // Any failure here, including an audience level with no profile configuration, is
            // rethrown as a RuntimeException and leaves initialized false.
            conn = getConnection();
            createTableInfoMap(conn);
        }
        catch (Exception ex) {
            throw new RuntimeException("Error initializing raw treatment data persistence", ex);
        }
        finally {
        	DataSourceUtil.closeConnection(conn, true);
        }
        
        initialized.set(true);
	}


	@Override
	public void shutdown() {
	}

    /**
     * Asks DataSourceUtil for a connection from dsName on each call; the caller owns the
     * connection and must close it.
     */
    private Connection getConnection() 
    		throws ClassNotFoundException, SQLException, InstantiationException, IllegalAccessException, NamingException  
    {
	    Connection conn = DataSourceUtil.getConnection(this.dsName);
	    return conn;
    }

    //
    // return a map of audienceLevel to audience treatment data table name
	//
	private Map<String,String> getTableNames() throws InteractDataAccessException {
		try
		{
			Map<String,String> tableNames = new HashMap<String,String>();
			// The audience levels come from the profile configuration, and each must have a
			// per-audience bean naming its treatment table.
			List<String> audienceLevels = ConfigurationManager.getInstance().getProfileBean().getAudienceLevels();
			for(String audienceLevel : audienceLevels)
			{
				ProfileForAudienceBean config = ConfigurationManager.getInstance().getProfileForAudienceBean(audienceLevel);
				// One unconfigured level aborts the whole lookup, so none of the tables get
				// registered.
				if(config == null) {
					_logger.error("Could not find configuration for audience level ('"+audienceLevel+"') when setting up database table meta data");
					throw new DataAccessException(InteractErrorCode.AUDIENCE_LEVEL_NOT_CONFIGURED, 
							new Serializable [] { audienceLevel });
				}
				String tableName = config.getTreatmentTable();
				tableNames.put(audienceLevel,tableName);
			}
			return tableNames;
		}
		catch(Exception e) {
			// An InteractDataAccessException passes through unchanged; any other exception is
			// wrapped in a new one.
			throw e instanceof InteractDataAccessException ? (InteractDataAccessException) e :
				new InteractDataAccessException("Error getting the names of event pattern states",e);
		}
	}
	
	    
    /**
     * Populate this.tableInfoMap
     */
    private void createTableInfoMap(Connection conn) throws SQLException, InteractDataAccessException {
        Map<String,String> tableNames = getTableNames();

        for (Map.Entry<String,String> e : tableNames.entrySet())
        {
        	String audienceLevel = e.getKey();
        	String tableName = e.getValue();

        	if (_logger.isDebugEnabled()) {
        		_logger.debug("creating raw treatment data TableInfoMap for audience level: " + audienceLevel);
        	}

	        // LinkedHashMap keeps the table's own column order.
	        Map<String,Column> columnMap = new LinkedHashMap<String,Column>();
	        Set<ColumnInfo> userDefinedColumns = new HashSet<ColumnInfo>();
	        // The condition 1=2 never matches, so the query returns no rows and is run only for
	        // its result set metadata.
	        ResultSet rs = conn.createStatement().executeQuery("select * from " + tableName + " where 1=2");
	        ResultSetMetaData metaData = rs.getMetaData();
	        int columnCount = metaData.getColumnCount();
	        for (int idx=1; idx <= columnCount; idx++) {
	            String columnName = metaData.getColumnName(idx);
	            int columnType = metaData.getColumnType(idx);
	
	            // Keys are folded with QueryUtil.caseInsensitive, so later lookups by audience
	            // component name match regardless of case. The last argument is true only when the
	            // column is declared NOT NULL.
	            columnMap.put(QueryUtil.caseInsensitive(columnName), 
	                        new Column(columnName, columnType, metaData.getColumnTypeName(idx), metaData.getScale(idx), 
	                                metaData.getPrecision(idx), 0, metaData.isNullable(idx) == ResultSetMetaData.columnNoNulls));
	        }
	
	        // Only the table name and the column map of this TableInfo are read in this class; the
	        // user-defined column set is passed empty.
	        TableInfo tableInfo = new TableInfo(tableName, null, userDefinedColumns, columnMap, null);
	        tableInfoMap.put(QueryUtil.caseInsensitive(audienceLevel),tableInfo);
	        
	        if (_logger.isDebugEnabled()) {
	            _logger.debug("Table info for audience level: " + QueryUtil.caseInsensitive(audienceLevel) + ", " + tableInfo);
	        }
        }
    }
    
  
    /* (non-Javadoc)
     * @see com.pridaria.interact.dao.ITreatmentDataDAO#loadTreatment(com.pridaria.interact.treatment.optimization.IAudienceID, java.lang.String)
     */
	@Override
    public TreatmentData loadTreatment(IAudienceID audienceId, String treatmentCode) throws DataAccessException {
        
        if(_logger.isDebugEnabled())
            _logger.debug("Loading treatment data for audience " + audienceId + " and offer code " + treatmentCode);

        String audienceLevel = audienceId.getAudienceLevel();
        TableInfo tableInfo = getTableInfo(audienceLevel);
        // An unconfigured audience level yields null rather than an exception; getTableInfo has
        // already logged a warning.
        if(tableInfo == null)
            return null;
        Set<String> audienceComponents = audienceId.getComponentNames();
        
        String sql = retrievalByTrmtCodeSqlMap.get(audienceLevel);
        if(sql == null) {
            String userColNames = getAudienceIdComponents(audienceComponents);
            // Example: components {CustomerID} and table TRMT give "SELECT
            // SeqNum,...,Details,CustomerID FROM TRMT WHERE CustomerID=? AND TreatmentCode=? ORDER
            // BY SeqNum DESC".
            sql = "SELECT  SeqNum,TreatmentCode,OfferID,OfferCode,PresentDate,IPName,Contacted,Details" +
                   userColNames +
                   " FROM " + tableInfo.getTableName() +
                   " WHERE " + buildAudienceIDConditions(audienceComponents) +
                   " AND TreatmentCode=? ORDER BY SeqNum DESC";
            retrievalByTrmtCodeSqlMap.put(audienceLevel, sql);
        }
        
        if(_logger.isTraceEnabled())
            _logger.trace("Loading treatment data using " + sql);
        
        Connection conn = null;
        try {
            conn = getConnection();           
            PreparedStatement stmt = conn.prepareStatement(sql);
            
            // Placeholders are numbered from 1 in the same set iteration order used to build the
            // WHERE clause, and the treatment code takes the next index. With two components, for
            // example, it lands at index 3.
            int idx = 1;
            for(String component:audienceComponents) {
                Column colInfo = tableInfo.getColumnMap().get(QueryUtil.caseInsensitive(component));
                // A component with no matching table column, or a value that cannot be bound,
                // returns null instead of throwing; the finally block still closes the connection.
                if(colInfo == null) {
                    _logger.error("No column information for audience component " + component + " in audienceID " + audienceId);
                    return null;
                }
                Object value = audienceId.getComponentValue(component);
                int colType = colInfo.getDataType();
                boolean added = setValueInQuery(stmt, idx++, colType, value);
                if(!added) {
                    _logger.error("Unable to set value " + value + " for audience component " + component + " in audienceID " + audienceId);
                    return null;
                }
            }
            
            stmt.setString(idx, treatmentCode);

            ResultSet rs = stmt.executeQuery();
            TreatmentData trmt = null;
            // Only the first row is used, which under the descending order is the one with the
            // highest SeqNum.
            if(rs.next()) {
                trmt = populateTreatmentData(rs, treatmentCode, null);
                trmt.setAudienceId(audienceId);
            }
            
            // Commit ends the read transaction on this connection before it is closed.
            conn.commit();

            return trmt;
        }
        catch (Exception e) {
        	// Any exception, including a failure to parse the Details JSON, rolls back and is
        	// wrapped as DATA_ACCESS_ERROR naming the audience id.
        	DataSourceUtil.rollback(conn);
            throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, 
                    new Serializable [] {"Error loading treatments for audience " + audienceId },
                    e);
        }
        finally {
        	DataSourceUtil.closeConnection(conn, true);
        }
    }


    /**
     * called by loadTreatment(audienceId, treatmentCode) or loadTreatment(audienceId, offerCode)
     */
    private TreatmentData populateTreatmentData(ResultSet rs, String treatmentCode, IOfferCode offerCode) throws JSONException, SQLException {
        // Maps the current row without advancing the result set. A non-null treatmentCode or
        // offerCode argument replaces the column value, because the caller has already filtered on
        // it.
        long seqNum = rs.getLong("SeqNum");
        TreatmentData trmt = new TreatmentData(seqNum);
        if(treatmentCode == null) {
            String trmtCode = rs.getString("TreatmentCode");
            trmt.setTreatmentCode(trmtCode);
        }
        else {
            trmt.setTreatmentCode(treatmentCode);
        }
        Timestamp presentDate = rs.getTimestamp("PresentDate");
        String ipName = rs.getString("IPName");
        int contactedInt = rs.getInt("Contacted");
        // Only the value 1 marks the record contacted; any other value leaves it as constructed.
        if(contactedInt == 1)
            trmt.contact();
        String details = rs.getString("Details");
        PresentedOffer offer = new PresentedOffer();
        long offerId = rs.getLong("OfferID");
        offer.setOfferId(offerId);
        if(offerCode == null) {
            String offerCodeStr = rs.getString("OfferCode");
            offer.setOfferCode(OfferUtil.getOfferCode(offerCodeStr));
        }
        else {
            offer.setOfferCode(offerCode);
        }
        trmt.setOffer(offer);
        trmt.setIpName(ipName);
        // PresentDate must be non-null, since getTime is called on it directly.
        trmt.setPresentDate(new Date(presentDate.getTime()));
        // Details holds JSON written by TreatmentData.getDetailsInJSON at insert time; malformed
        // JSON raises JSONException to the caller.
        TreatmentData.setDetailsFromJSON(trmt, details);
        
        if(_logger.isTraceEnabled())
            _logger.trace("Loaded treatment data using " + trmt);
        return trmt;
    }


    /* (non-Javadoc)
     * @see com.pridaria.interact.dao.ITreatmentDataDAO#loadTreatment(com.pridaria.interact.treatment.optimization.IAudienceID, com.pridaria.interact.treatment.optimization.IOfferCode)
     */
    @Override
    public Collection<TreatmentData> loadTreatment(IAudienceID audienceId, IOfferCode offerCode) throws DataAccessException {
        
        if(_logger.isDebugEnabled())
            _logger.debug("Loading treatment data for audience " + audienceId + " and offer code " + offerCode);

        String audienceLevel = audienceId.getAudienceLevel();
        TableInfo tableInfo = getTableInfo(audienceLevel);
        // Returns null for an unconfigured level, but an empty list when the level is configured
        // and no rows match.
        if(tableInfo == null)
            return null;
        Set<String> audienceComponents = audienceId.getComponentNames();
        
        String sql = retrievalByOfferCodeSqlMap.get(audienceLevel);
        if(sql == null) {
            String userColNames = getAudienceIdComponents(audienceComponents);
            sql = "SELECT  SeqNum,TreatmentCode,OfferID,OfferCode,PresentDate,IPName,Contacted,Details" +
                   userColNames +
                   " FROM " + tableInfo.getTableName() +
                   " WHERE " + buildAudienceIDConditions(audienceComponents) +
                   " AND OfferCode = ?";
            retrievalByOfferCodeSqlMap.put(audienceLevel, sql);
        }
        
        if(_logger.isTraceEnabled())
            _logger.trace("Loading treatment data using " + sql);
        
        Connection conn = null;
        try {
            conn = getConnection();           
            PreparedStatement stmt = conn.prepareStatement(sql);
            
            int idx = 1;
            for(String component:audienceComponents) {
                Column colInfo = tableInfo.getColumnMap().get(QueryUtil.caseInsensitive(component));
                if(colInfo == null) {
                    _logger.error("No column information for audience component " + component + " in audienceID " + audienceId);
                    return null;
                }
                Object value = audienceId.getComponentValue(component);
                int colType = colInfo.getDataType();
                boolean added = setValueInQuery(stmt, idx++, colType, value);
                if(!added) {
                    _logger.error("Unable to set value " + value + " for audience component " + component + " in audienceID " + audienceId);
                    return null;
                }
            }
            
            // The offer code is converted by the same OfferUtil routine that doInsertion uses, so
            // stored and queried forms match.
            stmt.setString(idx, OfferUtil.convertOfferCodeToString(offerCode));

            ResultSet rs = stmt.executeQuery();
            List<TreatmentData> trmts = new ArrayList<TreatmentData>();
            // Every matching row becomes a record; the offerCode argument is reused, while each
            // row's own treatment code is read.
            while(rs.next()) {
                TreatmentData trmt = populateTreatmentData(rs, null, offerCode);
                trmt.setAudienceId(audienceId);
                trmts.add(trmt);
            }
            
            conn.commit();
            
            return trmts;
        }
        catch (Exception e) {
        	DataSourceUtil.rollback(conn);
            throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, 
                    new Serializable [] {"Error loading treatments for audience " + audienceId },
                    e);
        }
        finally {
        	DataSourceUtil.closeConnection(conn, true);
        }
    }

    
    /**
     * Binds one audience-id value for a read query and reports whether it could. null becomes
     * setNull with the column's type. A Number for a numeric column is bound as a double, so longs
     * above 2^53 round, for example 9007199254740993 to 9007199254740992. A Date for a date column
     * becomes a Timestamp. Any other value for a string column is bound as its toString text.
     * Otherwise nothing is bound and false is returned.
     */
    private boolean setValueInQuery(PreparedStatement stmt, int idx, int colType, Object value) throws SQLException {
        boolean added = false;
        //set the values of the records to be saved to database
        if(value == null) {
            if(_logger.isTraceEnabled())
                _logger.trace("inserting as NULL:" + value + "," + idx); 
            stmt.setNull(idx, colType);
            added = true;
        }
        else if(value instanceof Number && QueryUtil.isNumericDbType(colType)) {
            if(_logger.isTraceEnabled())
                _logger.trace("inserting as double:" + value + "," + idx);
            stmt.setDouble(idx, ((Number)value).doubleValue());
            added = true;
        }
        else if (value instanceof Date && QueryUtil.isDateDbType(colType)) {
            if(_logger.isTraceEnabled())
                _logger.trace("inserting as date:" + value + "," + idx);
            stmt.setTimestamp(idx, new Timestamp(((Date)value).getTime()));
            added = true;
        }
        else if (QueryUtil.isStringDbType(colType)) {
            if(_logger.isTraceEnabled())
                _logger.trace("inserting as string:" + value + "," + idx);
            stmt.setString(idx, value.toString());
            added = true;
        }
        
        return added;
    }


    /**
     * Joins each component as "name=?" with " AND "; for example {CustomerID, Region} gives
     * "CustomerID=? AND Region=?", in the set's iteration order.
     */
    private String buildAudienceIDConditions(Set<String> audienceComponents) {
            StringBuilder buf = new StringBuilder();
            boolean first = true;
            for(String comp: audienceComponents) {
                if(!first)
                    buf.append(" AND ");
                else
                    first = false;
                buf.append(comp).append("=?");
            }
            return buf.toString();
    }


    /* (non-Javadoc)
     * @see com.pridaria.interact.dao.ITreatmentDataDAO#persistChanges(java.util.Collection, java.util.Collection, long)
     */
    @Override
    public void persistChanges(Collection<TreatmentData> treatmentsToSave, Collection<TreatmentData> treatmentsToUpdate, long cutoffTimeThreshold)
                throws DataAccessException {

        // Inserts and updates share one connection and one commit, so both sets are stored
        // together or rolled back together.
        Connection conn = null;
        
        try {
            conn = getConnection();
            
            // Inserts run before updates, so an update keyed by SeqNum can reach a row inserted in
            // the same call.
            if(!treatmentsToSave.isEmpty()) {
                insertTreatments(conn, treatmentsToSave);
            }
            
            if(!treatmentsToUpdate.isEmpty()) {
                updateTreatments(conn, treatmentsToUpdate);
            }
            
            conn.commit();
        }
        catch(Exception e) {
        	DataSourceUtil.rollback(conn);
            throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, 
                    new Serializable [] {e.getLocalizedMessage() },
                    e);
        }
        finally {
        	DataSourceUtil.closeConnection(conn, true);
        }
    }


    private void insertTreatments(Connection conn, Collection<TreatmentData> treatments)
            throws DataAccessException 
    {
        if(treatments == null || treatments.isEmpty()) 
            return;
        
        // Records are grouped because each audience level has its own table and cached SQL. The
        // key is the level string as reported, so levels that differ only in case form separate
        // groups that resolve to the same table.
        Map<String,List<TreatmentData>> trmtsByAudienceLevel = new HashMap<String,List<TreatmentData>>();
        for (TreatmentData trmt : treatments) {
            String al = trmt.getAudienceId().getAudienceLevel();
            List<TreatmentData> trmtsForAudience = trmtsByAudienceLevel.get(al);
            if(trmtsForAudience == null) {
                trmtsForAudience = new ArrayList<TreatmentData>();
                trmtsByAudienceLevel.put(al, trmtsForAudience);
            }
            trmtsForAudience.add(trmt);
        }

        for (List<TreatmentData> trmts : trmtsByAudienceLevel.values()) {
            doInsertion(conn, trmts);
        }

    }
    
    
    private void doInsertion(Connection conn, List<TreatmentData> trmts) throws DataAccessException {
        if(trmts == null || trmts.isEmpty()) 
            return;
        
        // The first record's audience id chooses the table and, on first use, the audience column
        // list for the whole group.
        IAudienceID sampleAudienceId = trmts.get(0).getAudienceId();
        String audienceLevel = sampleAudienceId.getAudienceLevel();
        
        //First, retrieve the TableInfo instance to determine the list of columns
        //in the TreatmentData table.
        TableInfo tableInfo = getTableInfo(audienceLevel);
        // For an unconfigured level the group is skipped without error; getTableInfo has logged a
        // warning.
        if(tableInfo == null)
            return;
        
        String sql = insertionSqlMap.get(audienceLevel);
        if(sql == null) {
            Set<String> audienceComponents = sampleAudienceId.getComponentNames();
            String userColNames = getAudienceIdComponents(audienceComponents);
            // Eight fixed placeholders plus one per component; for example two components give
            // "VALUES (?,?,?,?,?,?,?,?,?,?)".
            sql = "INSERT INTO " + 
                    tableInfo.getTableName() + 
                        " (SeqNum,TreatmentCode,OfferID,OfferCode,PresentDate,IPName,Contacted,Details" +
                            userColNames + 
                        ") VALUES (?,?,?,?,?,?,?,?" +
                            StringUtils.repeat(",?", audienceComponents.size()) + ")";
    
            insertionSqlMap.put(audienceLevel, sql);
        }
        
        if(_logger.isTraceEnabled())
            _logger.trace("Inserting treatment data using " + sql);
        
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(sql);
            
            for(TreatmentData trmt : trmts) {
                if(_logger.isTraceEnabled())
                    _logger.trace("Inserting treatment data " + trmt);
                
                // Indexes 1 to 8 follow the fixed column order in the INSERT text; audience
                // components start at index 9.
                stmt.setLong(1, trmt.getSequenceNum());
                stmt.setString(2, trmt.getTreatmentCode());
                IOffer offer = trmt.getOffer();
                stmt.setLong(3, offer.getOfferId());
                stmt.setString(4, OfferUtil.convertOfferCodeToString(offer.getOfferCode()));
                // getPresentDate must be non-null here.
                stmt.setTimestamp(5, new Timestamp(trmt.getPresentDate().getTime()));
                stmt.setString(6, trmt.getIpName());
                // Contacted is stored as 1 or 0, the form populateTreatmentData reads back.
                stmt.setInt(7, trmt.isContacted() ? 1 : 0);
                stmt.setString(8, TreatmentData.getDetailsInJSON(trmt));
                
                // Component values are bound in the audience id's component-name order, matching
                // the column list built from those names.
                addAudienceIdComponents(stmt, 9, trmt.getAudienceId(), tableInfo.getColumnMap());
                
                stmt.addBatch();
            }
            
            // One batch per audience level. There is no commit here: persistChanges commits or
            // rolls back the whole connection.
            stmt.executeBatch();
        }
        catch(SQLException | JSONException ex) {
            throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, 
                    new Serializable [] {"Error saving treatments for audience level " + audienceLevel},
                    ex);
        }
        finally {
        	// Only the statement is closed here; the connection belongs to the caller.
        	DataSourceUtil.closeStatement(stmt);
        }
    }


    private void updateTreatments(Connection conn, Collection<TreatmentData> treatments) throws DataAccessException {
        if(treatments == null || treatments.isEmpty())
            return;
        
        // Grouped by audience level for the same reason as insertTreatments, since each level
        // updates its own table.
        Map<String,List<TreatmentData>> trmtsByAudienceLevel = new HashMap<String,List<TreatmentData>>();
        for (TreatmentData trmt : treatments) {
            String al = trmt.getAudienceId().getAudienceLevel();
            List<TreatmentData> trmtsForAudience = trmtsByAudienceLevel.get(al);
            if(trmtsForAudience == null) {
                trmtsForAudience = new ArrayList<TreatmentData>();
                trmtsByAudienceLevel.put(al, trmtsForAudience);
            }
            trmtsForAudience.add(trmt);
        }

        for (List<TreatmentData> trmts : trmtsByAudienceLevel.values()) {
            doUpdate(conn, trmts);
        }
        
    }


    private void doUpdate(Connection conn, List<TreatmentData> trmts) throws DataAccessException {
        if(trmts == null || trmts.isEmpty()) 
            return;
        
        // The first record's audience level selects the table for the whole group.
        IAudienceID sampleAudienceId = trmts.get(0).getAudienceId();
        String audienceLevel = sampleAudienceId.getAudienceLevel();

        String sql = updateSqlMap.get(audienceLevel);
        // The table lookup happens only when the SQL is not yet cached. Once cached, an entry
        // stays in use even though tableInfoMap is not consulted again.
        if(sql == null) {
            TableInfo tableInfo = getTableInfo(audienceLevel);
            if(tableInfo == null)
                return;
            // Only the Contacted flag changes, and rows are matched by SeqNum alone, with no
            // audience-id condition.
            sql = "update " + 
                    tableInfo.getTableName() + 
                    " set Contacted=1"+ 
                    " where SeqNum=?";

            updateSqlMap.put(audienceLevel, sql);
        }
        
        if(_logger.isTraceEnabled())
            _logger.trace("Updating treatment data to be contacted using " + sql);
        
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(sql);
            
            for(TreatmentData trmt : trmts) {
                if(_logger.isTraceEnabled())
                    _logger.trace("Updating treatment data to be contacted " + trmt);
                
                // Each record adds one batch entry; a SeqNum with no row simply updates nothing.
                stmt.setLong(1, trmt.getSequenceNum());
                
                stmt.addBatch();
            }
            
            stmt.executeBatch();
        }
        catch(SQLException sqle) {
            throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, 
                    new Serializable [] {"Error updating treatments for audience level " + audienceLevel},
                    sqle);
        }
        finally {
        	DataSourceUtil.closeStatement(stmt);
        }

    }
    

    /**
     * Get the TableInfo instance corresponding to the audience
     */
    private TableInfo getTableInfo(String audienceLevel) {
        // The lookup is case-insensitive through QueryUtil.caseInsensitive, and each miss logs a
        // warning, once per call.
        TableInfo tableInfo = tableInfoMap.get(QueryUtil.caseInsensitive(audienceLevel));
        if(tableInfo == null) {
            _logger.warn("Persistence of raw treatment data is not configured for audience level " + audienceLevel);
        }
        return tableInfo;
    }

    /**
     * Build a comma separated string of audience components, suitable for
     * attaching to an SQL statement 
     */
    private String getAudienceIdComponents(Set<String> userDefinedCols) {
        // Each name is prefixed with a comma so that the result can follow the fixed column list
        // directly; for example {CustomerID, Region} gives ",CustomerID,Region". null gives "".
        if(userDefinedCols == null)
            return "";
        
        StringBuffer names = new StringBuffer();
        for (String col : userDefinedCols) {
            names.append(",").append(col);
        }
        
        return names.toString();
    }


    /*
     * Fill in the values of audience id into the prepared statement
     */
    private int addAudienceIdComponents(PreparedStatement stmt, int startingIdx, IAudienceID audienceId, Map<String,Column> columnMap) throws SQLException {
        // Returns the next free placeholder index. Values are bound by DataSourceUtil.add rather
        // than setValueInQuery, so insert binding follows that helper's rules.
        int idx = startingIdx;
        Set<String> compNames = audienceId.getComponentNames();
        for(String component:compNames) {
            Column colInfo = columnMap.get(QueryUtil.caseInsensitive(component));
            // A component with no table column is logged and passed over without using an index.
            if(colInfo == null) {
                _logger.warn("No column information for audience component " + component);
                continue;
            }

            Object value = audienceId.getComponentValue(component);
                
            //set the values of the records to be saved to database
            DataSourceUtil.add(stmt, idx, colInfo.getDataType(), value);
            
            idx++;
        }
        
        return idx;
    }

	
    /* (non-Javadoc)
     * @see com.pridaria.interact.dao.ITreatmentDataDAO#delete(long)
     */
	@Override
	public void delete(long cutoffTimeThresholdMs) throws DataAccessException {
        // A zero or negative threshold turns purging off, and nothing is deleted.
        if(cutoffTimeThresholdMs <= 0)
            return;
        
        // The cutoff is now minus the threshold; for example 86,400,000 ms removes rows presented
        // at or before 24 hours ago.
        Timestamp cutoffTime = new Timestamp(System.currentTimeMillis() - cutoffTimeThresholdMs);
        // Levels come from the deployment cache, not from the profile configuration, so a deployed
        // level with no table is logged and skipped in deleteOldTreatments.
        Collection<DepAudienceLevel> allAudienceLevels = DeploymentCacheManager.getInstance().getAudienceLevels();
        // Each level uses its own connection and commit. Deletes already committed for earlier
        // levels stay in place if a later level fails, and that failure stops the loop.
        for(DepAudienceLevel al : allAudienceLevels) {
            Connection conn = null;
            String audienceName = al.getAudienceName();
            try {
                conn = getConnection();
                deleteOldTreatments(conn, audienceName, cutoffTime);
                
                conn.commit();
            }
            catch(Exception e) {
            	DataSourceUtil.rollback(conn);
                throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, 
                        new Serializable [] {"Error deleting old treatmentData for audience level " + audienceName},
                        e);
            }
            finally {
            	DataSourceUtil.closeConnection(conn, true);
            }
        }

	}
	
	private void deleteOldTreatments(Connection conn, String audienceLevel, Timestamp cutoffTime) throws SQLException {
        if(_logger.isDebugEnabled())
            _logger.debug("Deleting treatment data for audience level " + audienceLevel + " older than " + new Date(cutoffTime.getTime()));
        
        // The cache is keyed by the deployment audience name as given; the table lookup below
        // ignores case.
        String sql = deleteSqlMap.get(audienceLevel);
        if(sql==null) {
            TableInfo tableInfo = getTableInfo(audienceLevel);
            if(tableInfo == null) {
                _logger.error("Unable to find the treatment data table for audience level " + audienceLevel);
                return;
            }
            
            // The comparison is inclusive, so a row whose PresentDate equals the cutoff is
            // deleted.
            sql = "DELETE FROM " +
                   tableInfo.getTableName() + 
                   " WHERE PresentDate <= ?";

            deleteSqlMap.put(audienceLevel, sql);
        }
        
        if(_logger.isTraceEnabled())
            _logger.trace("Deleting treatment data using " + sql);

        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setTimestamp(1, cutoffTime);
        
            // The count of deleted rows is not used; commit or rollback is left to delete.
            stmt.executeUpdate();
        }
        finally {
        	DataSourceUtil.closeStatement(stmt);
        }
		
	}
	
}
