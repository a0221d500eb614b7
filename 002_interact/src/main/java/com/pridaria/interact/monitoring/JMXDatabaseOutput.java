/*
 * Stores each JMX dump in database tables. initialize picks the data source and loads a cache that
 * maps known MBean names and attribute names to numeric IDs, ignoring case. Each output call then
 * finds the names in the dump that the cache lacks, reserves one block of IDs for them, inserts
 * them and commits. It then reloads the cache and writes one stats row from usage plus one detail
 * row per attribute, committing these together. The cache maps are replaced whole and never
 * changed in place.
 */
package com.pridaria.interact.monitoring;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.DataSourceConfigWithLoader;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.IIDsByTypeDAO;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.MiscellaneousUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * 
 * <p/>
 * A simple {@link IJMXOutputReceiver} that persists the JMX dump into databases.</p>
 * 
 *
 */
public class JMXDatabaseOutput implements IJMXOutputReceiver {

	private static final InteractLogger _logger = InteractLogger
			.getLogger(JMXDatabaseOutput.class);
	
	/**
	 * rtDsConfig describes the system-tables data source and is handed to the ID allocator; dsName
	 * is where the rows are written.
	 */
	private DataSourceConfig rtDsConfig;
	private String dsName;
	
	/**
	 * @param parameters It should havce a datasource name which is in the RT table.
	 * @throws CalloutException
	 */
	@Override
	public void initialize(Map<String, String> parameters) throws CalloutException {
		try {
			DataSourceConfigWithLoader  dsCfg = ConfigurationManager.getInstance().getRuntimeBean().getSystemTablesDataSource();
			rtDsConfig = new DataSourceConfig(dsCfg.getJndiName(), "" , dsCfg.getSchema(), dsCfg.getType(), dsCfg.getConnectionRetryPeriod(), 
					dsCfg.getConnectionRetryDelay(), "");
			
			// A "datasource" parameter overrides the target; without it, the system-tables data
			// source name is used.
			dsName = MiscellaneousUtils.getValueWithDefault(parameters, "datasource", rtDsConfig.getDataSourceName());
			getAllJmxAttributes(); // load all current attributes
		} catch (SQLException e) {
			throw new CalloutException("Error getting a persisted JMX info from data source "+ dsName, e);
		}
	}

	@Override
	public void shutdown() {
	}
	
	/**
	 * Both maps start empty, so output treats every MBean as new if no load has succeeded yet.
	 */
	private Map<String, Map<String, Integer>> mbeanAttributes = Collections.emptyMap();
	private Map<String, Integer> mbeans = Collections.emptyMap();
	
	private void getAllJmxAttributes() throws SQLException {
		// Keys ignore case, so "HeapUsed" and "heapused" share an entry.
		Map<String, Map<String, Integer>> mbeanAttributes = new TreeMap<String, Map<String, Integer>>(String.CASE_INSENSITIVE_ORDER);		
		
		// The inner join leaves out MBeans that have no attribute rows. Ordering by MBean ID makes
		// the lowest ID the first one seen for each name.
		String sql = 
			"select mb.ID as mbeanId, mb.ObjectName, ba.ID as attrId, ba.Name " +
			"from UACI_MBeans mb join UACI_MBeanAttributes ba on mb.ID = ba.MBeanID " +
			"order by mb.ID ASC";
		
		Connection conn = null;
		try {
			conn = DataSourceUtil.getConnection(dsName);
		} catch(Exception e) {
			_logger.error("Error getting connection from data source " + dsName , e);
		} 
		// If no connection can be had, the failure is only logged and the current cache is kept.
		if(conn == null) {
			return;
		}
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			
			Map<String, Integer> loadedMBeans = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
			
			while(rs.next()) {
				int mbeanId = rs.getInt("mbeanId");
				String mbeanName = rs.getString("ObjectName");
				int attrId = rs.getInt("attrId");
				String attrName = rs.getString("Name");
				
				// The first ID seen for a name is kept. If name X has rows with IDs 5 and 9, the
				// rows for 9 are skipped.
				Integer existingMBean = loadedMBeans.get(mbeanName);
				if(existingMBean == null) {
					existingMBean = mbeanId;
					loadedMBeans.put(mbeanName, existingMBean);
				}
				if(existingMBean != mbeanId) {
					// should not happen
					continue;
				}
				
				Map<String, Integer> attributes = mbeanAttributes.get(mbeanName);
				if(attributes == null) {
					attributes =  new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
					mbeanAttributes.put(mbeanName, attributes);
				}
				
				
				attributes.put(attrName, attrId);
			}
			rs.close();
			
			// The new maps replace the cache only after every row has been read, so an exception
			// part-way leaves the old cache in place.
			this.mbeanAttributes = Collections.unmodifiableMap(mbeanAttributes);
			this.mbeans = Collections.unmodifiableMap(loadedMBeans);
		}
		finally {
			DataSourceUtil.closeConnection(conn, true);
		}
	}
	
	/**
	 * Persist JMX usage data and detail into databases, may also persist new attribute IDs
	 *  
	 * @param instanceName        Name of the Interact server
	 * @param instanceUrl         url of the RT server
	 * @param token               not used
	 * @param usage               results in stats table (usage stats good for monitoring and healthcheck)
	 * @param jmxDump 
	 */
	@Override
	public void output(String instanceName, String instanceUrl, String token,
			IUsage usage, Map<String, Map<String, Object>> jmxDump) throws CalloutException {
		Connection conn = null;
		try {
			conn = DataSourceUtil.getConnection(dsName);
			// Autocommit is turned off so the ID inserts commit together, and the stats inserts
			// commit together later.
			conn.setAutoCommit(false); // in case of transaction support
		} catch(Exception e) {
			throw new CalloutException("Error getting a connection from data source " + dsName , e);
		} 
		
		// A null or empty dump adds no IDs and produces a stats row with HasDetail 0 and no detail
		// rows.
		boolean shouldLogRecords = jmxDump != null && !jmxDump.isEmpty();
		
		IIDsByTypeDAO idsDao = DAOFactory.getIDsByTypeDAO();
		int numberOfNewAttributes = 0;
		Map<String, Set<String>> newMBeans = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
	   	Map<String, Set<String>> newAttributes = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);

		if(shouldLogRecords) {			
			for(Map.Entry<String, Map<String, Object>> e : jmxDump.entrySet()) {
				Map<String, Object> attributes = e.getValue();
				String mbeanName = e.getKey();
				
				Map<String, Integer> attrMapping = mbeanAttributes.get(mbeanName);
				if(attrMapping == null) { // new mbean, don't care about duplicates because this jmxDump cannot have duplicate MBeans
					Set<String> newMBeanAttributes = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
					newMBeanAttributes.addAll(attributes.keySet());
					newMBeans.put(mbeanName, newMBeanAttributes);
					// A new MBean with 3 attributes needs 4 IDs, and a known MBean with 2 unknown
					// attributes needs 2, so together they need 6.
					numberOfNewAttributes++; // the MBean itself also takes an ID
					numberOfNewAttributes +=attributes.size();
					continue;
				}
				
				for(String attrName : attributes.keySet()) {
					if(attrMapping.containsKey(attrName)) {
						continue;
					}
					Set<String> newMBeanAttributes = newAttributes.get(mbeanName);
					if(newMBeanAttributes == null) {
						newMBeanAttributes = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
						newAttributes.put(mbeanName, newMBeanAttributes);
					}
					newMBeanAttributes.add(attrName);
					numberOfNewAttributes++;
				}							
			}
		}
		try {
			if(numberOfNewAttributes > 0) {

				String attrSql = "INSERT INTO UACI_MBeanAttributes (ID,MBeanID,Name) VALUES (?, ?, ?)";
				PreparedStatement attrStmt = conn.prepareStatement(attrSql);

				PreparedStatement mbeanStmt = null;
				// Reserves a run of consecutive IDs, used in this order: each new MBean, then its
				// attributes, then the new attributes of known MBeans. Starting at 100, new MBean
				// M with attributes a and b gets M=100, a=101, b=102; an unknown attribute c of a
				// known MBean then gets 103.
				int startingJmxId = (int) idsDao.getNextBulkIDs(rtDsConfig, IIDsByTypeDAO.IDType.JMX_ATTRIBUTES, numberOfNewAttributes);

				if(!newMBeans.isEmpty()) {
					String mbeanSql = "INSERT INTO UACI_MBeans (ID,ObjectName) VALUES (?, ?)";
					mbeanStmt = conn.prepareStatement(mbeanSql);

					for(Map.Entry<String, Set<String>> e : newMBeans.entrySet()) {
						int mbeanId = startingJmxId++;

						mbeanStmt.setInt(1, mbeanId);
						mbeanStmt.setString(2, e.getKey());
						mbeanStmt.addBatch();         

						for(String attrName : e.getValue()) {
							attrStmt.setInt(1, startingJmxId++);
							attrStmt.setInt(2, mbeanId);
							attrStmt.setString(3, attrName);
							attrStmt.addBatch();
						}					
					}
				}
				
				// register the attributes that are discovered whose MBean already exists in RT's JMX tables
				for(Map.Entry<String, Set<String>> e : newAttributes.entrySet()) {
					// The name is always present here, because every key in mbeanAttributes was
					// put into mbeans with the same ID during the load.
					int mbeanId = mbeans.get(e.getKey());	// the mbean ID associated
															// with
															// this instance that
															// is already persisted
					for(String attrName : e.getValue()) {
						attrStmt.setInt(1, startingJmxId++);
						attrStmt.setInt(2, mbeanId);			
						attrStmt.setString(3, attrName);
						attrStmt.addBatch();
					}									
				}

				// The MBean rows are executed before the attribute rows that refer to their IDs.
				if(mbeanStmt != null) {
					mbeanStmt.executeBatch();
				}
				attrStmt.executeBatch();

				conn.commit();
			}
		} catch (DataAccessException e) {
			// On failure the new rows are rolled back, the connection is closed, and nothing from
			// this dump is stored.
			DataSourceUtil.rollback(conn);
			DataSourceUtil.closeConnection(conn, true);
			throw new CalloutException(
					"Error getting new IDs for new MBeans " + newMBeans + " and new attributes " + newAttributes, e);
		} catch (SQLException e) {
			DataSourceUtil.rollback(conn);
			DataSourceUtil.closeConnection(conn, true);
			throw new CalloutException(
					"Error persisting new MBeans " + newMBeans + " and new attributes " + newAttributes, e);				

		}
		// The reload brings in the IDs just inserted, which the detail rows below must look up.
		try {
			// reload the persisted MBeans and their attributes
			getAllJmxAttributes();
		} catch(SQLException sqle) {
			DataSourceUtil.closeConnection(conn, true);
			throw new CalloutException("Error retriving persisted MBean info", sqle);
		}
		
		
		/*
		 * insert JMX stats record
		 */
		try {
			String statsSql = "INSERT INTO UACI_JmxStats (ID,RTName,RTInstance,CollectTime,Status,CPU,UsedHeap,MaxHeap,ResponseTime,Transactions,Errors,HasDetail) " +
			                             "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			// The stats row takes a single ID from a separate ID type.
			long statsRecordId = idsDao.getNextBulkIDs(rtDsConfig, IIDsByTypeDAO.IDType.JMX_STATES, 1);			

			PreparedStatement statsStmt = conn.prepareStatement(statsSql);
			statsStmt.setLong(1, statsRecordId);
			statsStmt.setString(2, instanceName);
			statsStmt.setString(3, instanceUrl);
			// Without usage, the collect time is the current time and columns 5 to 11 are null.
			statsStmt.setTimestamp(4, new Timestamp(usage==null? System.currentTimeMillis() : usage.getCreateTime()));
			
			if(usage!=null) {
				statsStmt.setString(5, usage.getStatus());
				statsStmt.setFloat(6, usage.getCpuUsage());
				statsStmt.setLong(7, usage.getUsedHeap());
				statsStmt.setLong(8, usage.getMaxHeap());
				
				statsStmt.setFloat(9, usage.getAverageTransactionTime());
				statsStmt.setInt(10, usage.getTransactionCount());
				statsStmt.setInt(11, usage.getErrorCount());
			}
			else {
				statsStmt.setNull(5, java.sql.Types.VARCHAR);
				statsStmt.setNull(6, java.sql.Types.FLOAT);
				statsStmt.setNull(7, java.sql.Types.BIGINT);
				statsStmt.setNull(8, java.sql.Types.BIGINT);				
				statsStmt.setNull(9, java.sql.Types.FLOAT);
				statsStmt.setNull(10, java.sql.Types.INTEGER);
				statsStmt.setNull(11, java.sql.Types.INTEGER);
			}
			statsStmt.setInt(12, shouldLogRecords ? 1 : 0); // indicate detail is available if detail is available

			PreparedStatement detailStmt = null;		
			if(shouldLogRecords) {			
				String detailSql = "INSERT INTO UACI_JmxStatsDetail (StatsID,JmxAttrID,StringValue,NumberValue,DateTimeValue) " +
						                         "VALUES (?, ?, ?, ?, ?)";

				detailStmt = conn.prepareStatement(detailSql);

				for(Map.Entry<String, Map<String, Object>> e : jmxDump.entrySet()) {
					String mbeanName = e.getKey();
					// An MBean can still be missing after the reload, for example one whose
					// attribute map is empty and therefore has no join rows. It is skipped with a
					// warning.
					Map<String, Integer> attrMapping = mbeanAttributes.get(mbeanName);
					if(attrMapping == null) { // should not happen
						_logger.warn("Unable to find the JMX MBean in the data store: " + mbeanName);
						continue;
					}

					Map<String, Object> attributes = e.getValue();

					for(Map.Entry<String, Object> eAttr : attributes.entrySet()) {
						String attrName = eAttr.getKey();
						Integer attrId = attrMapping.get(eAttr.getKey());
						if(attrId == null) { // should not happened because we have just loaded attributes from DB
							_logger.warn("Unable to find the JMX MBean attribute in the data store: " + mbeanName + " - " + attrName);
							continue;
						}							

						Object value = eAttr.getValue();

						detailStmt.setLong(1, statsRecordId);
						detailStmt.setInt(2, attrId);

						// The value's type picks the column: a Number goes to NumberValue as a
						// double (7 becomes 7.0), a Date goes to DateTimeValue, any other non-null
						// value goes to StringValue as text, and null leaves all three columns
						// null.
						if(value instanceof Number) {
							detailStmt.setNull(3, java.sql.Types.VARCHAR);
							detailStmt.setDouble(4, ((Number)value).doubleValue());
							detailStmt.setNull(5, java.sql.Types.TIMESTAMP);
						}
						else 
							if(value instanceof Date) {
								detailStmt.setNull(3, java.sql.Types.VARCHAR);
								detailStmt.setNull(4, java.sql.Types.DOUBLE);
								detailStmt.setTimestamp(5, new Timestamp(((Date)value).getTime()));
							}
							else 
								if(value != null) {
									detailStmt.setString(3, String.valueOf(value));
									detailStmt.setNull(4, java.sql.Types.DOUBLE);
									detailStmt.setNull(5, java.sql.Types.TIMESTAMP);

								}
								else {
									detailStmt.setNull(3, java.sql.Types.VARCHAR);
									detailStmt.setNull(4, java.sql.Types.DOUBLE);
									detailStmt.setNull(5, java.sql.Types.TIMESTAMP);
								}

						detailStmt.addBatch();
					}
				}
			}

			// The stats row and the detail batch are made permanent by a single commit.
			statsStmt.executeUpdate();
			if(detailStmt != null) {
				detailStmt.executeBatch();
			}


			conn.commit();
			
		} catch (DataAccessException e) {
			// A failure to get an ID rolls back; in every case the finally block closes the
			// connection.
			DataSourceUtil.rollback(conn);
			throw new CalloutException(
					"Error getting new IDs for new JMX stats " + usage + (jmxDump == null ? "" : jmxDump), e);
		}		
		catch (SQLException e) {
			throw new CalloutException(
					"Error persisting JMX stats " + usage + (jmxDump == null ? "" : jmxDump), e);				

		} finally {
			DataSourceUtil.closeConnection(conn, true);
		}
	}

}
