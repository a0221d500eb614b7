package com.pridaria.interact.samples.externalcallout;

import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.session.AudienceId;
import com.pridaria.interact.session.ISessionDataNode;
import com.pridaria.interact.session.ISessionDataRootNode;
import com.pridaria.interact.session.SessionDataUtils;
import com.pridaria.interact.session.profiledataservice.AudienceNotFoundException;
import com.pridaria.interact.session.profiledataservice.IInteractProfileDataService;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.treatment.optimization.InteractDataType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This is a sample implementation of the IInteractProfileDataService, which retrieves attributes from a simple table.
 * It is a functional class that can work in itself, so to make it more general-purpose and customizable, some limitations
 * are made. For example, it only works if the audience ID contains one numerical component (e.g. customerID). 
 *
 */
public class JDBCProfileDataService implements IInteractProfileDataService {
	//standard logger object
	private static final InteractLogger logger = InteractLogger.getLogger(JDBCProfileDataService.class);
	//names of parameters used in this sample implementation
	private static final String DRIVER_CLASS_NAME = "driverClassName";
	private static final String DRIVER_CLASS_PATH = "driverClassPath";
	private static final String URL = "url";
	private static final String MAX_CONNECTION = "maxConnection";
	private static final String PROFILE_SCHEMA_NAME = "profileSchemaName";
	private static final String PROFILE_TABLE_NAME = "profileTableName";
	private static final String AUDIENCE_ID_COLUMN_NAME = "audienceIdColumnName";
	
	/**
	 * The values 100 and 101 are matched against getColumnType in getObject next to the
	 * java.sql.Types codes, and both are read with getDouble.
	 */
	public static final int ORACLE_BINARY_FLOAT = 100;
	public static final int ORACLE_BINARY_DOUBLE = 101;

	//a connection pool object
	private ConnectionPool connPool;
	//schema name of the table where profile rows are located
	private String schemaName;
	//table that has all profiles, the audience ID is used as a key when retrieving rows in the table
	private String tableName;
	//name of the column that is used as the audience ID
	private String columnName;
	
	/**
	 * Intialize this profile data provider.
	 * 
	 * @param configurationData Key -&gt; value pairs that are used to define properties needed by the data provider.
	 * @throws CalloutException Thrown on failure to initialize (e.g., incorrect data in configuration)
	 */
	@Override
	public void initialize(Map<String, String> configurationData) throws CalloutException {
		//Use the connection pool implementation in this example to handle connections
		String classPath = null;
		String className = null;
		String url = null;
		// This is used when maxConnection is absent, cannot be parsed, or falls outside 1..100.
		// For example, "0" and "250" both end up as 10.
		int maxConnections = 10;
		
		//any other properties are considered connection properties, thus tracked in this Properties object
		Properties props = new Properties();
		
		//loop through all the input data
		for (Map.Entry<String, String> entry : configurationData.entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();
			// Keys are matched case-insensitively, so "URL" and "url" both set the URL. Any key
			// not listed here falls through to the connection properties.
			if (DRIVER_CLASS_PATH.equalsIgnoreCase(name)) {
				classPath = value;
			} else if (DRIVER_CLASS_NAME.equalsIgnoreCase(name)) {
				className = value;
			} else if (URL.equalsIgnoreCase(name)) {
				url = value;
			} else if (MAX_CONNECTION.equalsIgnoreCase(name)) {
				try {
					maxConnections = Integer.parseInt(configurationData.get(MAX_CONNECTION));
					if (maxConnections < 1 || maxConnections > 100) {
						//set defaults if we have weird numbers
						maxConnections = 10;
					}
				} catch (NumberFormatException e) {
					//set defaults if we can't parse the string
					maxConnections = 10;
				}
			} else if (PROFILE_SCHEMA_NAME.equalsIgnoreCase(name)) {
				schemaName = value;
			} else if (PROFILE_TABLE_NAME.equalsIgnoreCase(name)) {
				tableName = value;
			} else if (AUDIENCE_ID_COLUMN_NAME.equalsIgnoreCase(name)) {
				columnName = value;
			} else {
				// Unrecognized keys are handed unchanged to ConnectionPool.initialize as
				// connection properties.
				props.put(name, value);
			}
		}

		//any required fields that are null, bypass database login and fail so it gets picked up in logs
		if (isBlank(url)) {
			throw new CalloutException("A URL must be specified");
		}
		if (isBlank(schemaName)) {
			throw new CalloutException("A profile schema name must be specified");
		}
		if (isBlank(tableName)) {
			//if table name is not specified, default to this
			tableName = "customer_profile";
			logger.info("profileTableName is not specified, the default value <" + tableName + "> will be used");
		}
		if (isBlank(columnName)) {
			//if the audience ID column is not specified, default to this
			columnName = "customerid";
			logger.info("audienceIdColumnName is not specified, the default value <" + columnName + "> will be used");
		}

		//once we have everything, set up a connection pool
		connPool = new ConnectionPool();
		connPool.initialize(className, classPath, url, props, maxConnections);
	}

	/**
	 * Release any resources associated with the profile provider implementation.
	 * 
	 * @param configurationData Key --&gt; value pair containing data used to configure the shutdown process.
	 * @throws CalloutException Thrown on failure to shutdown
	 */
	@Override
	public void shutdown(Map<String, String> configurationData) throws CalloutException {
		
		/* ============================================================================================== */
		/*  This is to terminate the connection pool                                                      */
		/* ============================================================================================== */
		if (connPool != null) {
			// This is skipped when initialize never reached pool creation, for example after a
			// missing URL threw. Any failure from destroy is wrapped as CalloutException.
			try {
				connPool.destroy();
			} catch (Exception e) {
				throw new CalloutException(e);
			}
		}
	}

	/**
	 * This method handles load the Interact profile using the implemented data provider.
	 * 
	 * @param audienceId Audience ID of the the user in the request
	 * @param sessionData Interact session data containing cell-level input data passed in the request (could contain useful customer data).
	 * @param configurationData Arbitrary Key -&gt; value pairs passed to the data provider for retrieving data from its source. The definitions of the Key -&gt;value pairs are left to implementors to determine.
	 * @return A root node for the profile, with profile features populated in the session data tree structure (please see ISessionDataNode for more details)
	 * @throws CalloutException A fatal error is encoutnered that prevents this data provider from functioning as expected
	 * @throws AudienceNotFoundException No profile data could be returned for the audience ID
	 */
	@Override
	public ISessionDataRootNode loadData(AudienceId audienceId, IInteractSessionData sessionData, Map<String, String> configurationData) throws CalloutException, AudienceNotFoundException {
		//start by creating a root node. Root node is always necessary so it can be used in the session data tree
		ISessionDataRootNode root = SessionDataUtils.createRootNode(schemaName + "_" + tableName);

		// These are declared outside the try so the finally block can close whatever was opened
		// before a failure.
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		//attempt to read from the database
		try {
			//get a connection from the connection pool
			conn = connPool.getConnection();
			//create an executable statement
			stmt = conn.createStatement();

			//default to lookup by globalAudience ID
			Set<String> audienceCompoenets = audienceId.getComponentNames();
			// Exactly one component is required. Zero or several components fail as
			// CalloutException, not AudienceNotFoundException.
			if (audienceCompoenets == null || audienceCompoenets.size() != 1) {
				//this is too complicated to implement here, since there could be multiple audience components
				//to solve this, recommend to use a map that maps from a column name to the audience ID component name
				throw new CalloutException("Only 1 numeric audience ID component is supported in the sample program");
			}
			
			String compName = audienceCompoenets.iterator().next();
			Double dbAudienceId = null;
			try {
				// The component value must be a Double. Any other type, such as a String ID,
				// raises the ClassCastException handled below.
				dbAudienceId = (Double) audienceId.getComponentValue(compName);
			} catch (ClassCastException e) {
				//this is too complicated to implement here, since the audience ID could be any type
				//to solve this, recommend to use a map that maps from a column name to the audience ID with data type info
				throw new CalloutException("Only 1 numeric audience ID component is supported in the sample program");
			}
			
			//simplest possible query, without any optimization, keyed on the audience ID specified.
			String sql = "select * from " + this.schemaName + "." + this.tableName + " where " + columnName + " = " + dbAudienceId.doubleValue();
			// The ID is written as a Java double literal, so ID 42 is queried as "= 42.0" and ID
			// 12345678 as "= 1.2345678E7".
			rs = stmt.executeQuery(sql);
			
			//Run through the resultset that should either have 1 row or 0 row
			ResultSetMetaData metaData = rs.getMetaData();
			// JDBC column indexes are 1-based, so the loop below runs from 1 to columnCount
			// inclusive.
			int columnCount = metaData.getColumnCount();
			// Only the first row is read, and any further rows with the same ID are ignored.
			if (rs.next()) {
				//there is a profile
				for (int idx = 1; idx <= columnCount; ++idx) {
					//for each column in the profile table, read the name, data type and value
					String name = metaData.getColumnName(idx);
					int dbType = metaData.getColumnType(idx);
					Object value = getObject(rs, idx, dbType);

					//now convert the JDBC data type to Interact data type
					InteractDataType type = null;
					// A null column value matches none of these checks. The leaf then gets a null
					// type and a one-element list holding null.
					if (value instanceof Number) {
						//number types are directly converted to any of our number types
						type = InteractDataType.Double;
					} else if (value instanceof String) {
						//string types (including character, clob, etc) types are directly coverted to our string type
						type = InteractDataType.String;
					} else if (value instanceof Date) {
						//date, time and timestamp values become the Interact date type
						type = InteractDataType.Date;
					}

					//now we can add the leaf nodes
					ISessionDataNode node = SessionDataUtils.createLeafNode(root, name, type, Arrays.asList(value));
					root.addOrReplaceChild(node);
				}
				
			} else {
				//there is no data for this audience ID
				throw new AudienceNotFoundException("Audience ID " + dbAudienceId.doubleValue() + " cannot be found");
			}

			//the root node can be passed into Interact now successfully
		} catch (SQLException e) {
			//throw an exception any time there is an SQL exception
			throw new CalloutException(e);
		} finally {
			// Order is result set, then statement, then the connection back to the pool. conn is
			// still null if getConnection failed, and is passed on as is. An exception thrown here
			// replaces any exception already leaving the try block.
			try {
				//free up resources for later use
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				connPool.closeConnection(conn);
			} catch (Exception e) {
				//catch all exceptions during cleanup and rethrow
				throw new CalloutException(e);
			}
		}
		
		// This is reached only when a row was found, so every column of that row is now a leaf
		// under root.
		return root;
	}

	/**
	 * Utility method for helping retrieve data types from the database result set. On some JDBC driver implementation,
	 * when dealing with data types that Interact does not understand (IP address, json, etc), it is a reasonable practice
	 * to retrieve the data as string and attempt to convert it into the known Interact data type.
	 * 
	 * @param resultSet result set from which data is retrieved
	 * @param columnIndex the index (column) of the value loaded from the resultset
	 * @param dataType the data type defined for the column
	 * @return A value object assigned to be one of the data types Interact understands
	 * @throws SQLException on failure to return data from the resultset
	 */
	private Object getObject(ResultSet resultSet, int columnIndex, int dataType) throws SQLException {
		Object columnValue;
		// Every numeric code, including BIT, is read with getDouble. That is why loadData always
		// tags numbers as InteractDataType.Double. BINARY is read as a string, like VARBINARY.
		switch (dataType) {
			// numeric types - these are sortable and/or convertible to
			// Interact double
			case Types.BIGINT:
				columnValue = resultSet.getDouble(columnIndex);
				break;
			case Types.DOUBLE:
				columnValue = resultSet.getDouble(columnIndex);
				break;
			case Types.FLOAT:
				columnValue = resultSet.getDouble(columnIndex);
				break;
			case Types.DECIMAL:
				columnValue = resultSet.getDouble(columnIndex);
				break;
			case Types.INTEGER:
				columnValue = resultSet.getDouble(columnIndex);
				break;
			case Types.NUMERIC:
				columnValue = resultSet.getDouble(columnIndex);
				break;
			case Types.REAL:
				columnValue = resultSet.getDouble(columnIndex);
				break;
			case Types.SMALLINT:
				columnValue = resultSet.getDouble(columnIndex);
				break;
			case Types.TINYINT:
				columnValue = resultSet.getDouble(columnIndex);
				break;
			case Types.BIT:
				columnValue = resultSet.getDouble(columnIndex);
				break;
			case Types.BINARY:
				columnValue = resultSet.getString(columnIndex);
				break;

			//Oracle custom data types that needs to be convertible to Interact Double
			case ORACLE_BINARY_DOUBLE:
				columnValue = resultSet.getDouble(columnIndex);
				break;
			case ORACLE_BINARY_FLOAT:
				columnValue = resultSet.getDouble(columnIndex);
				break;

			//date types - these are sortable and/or convertible to Interact
			//date
			case Types.DATE:
				// java.sql.Date, Time and Timestamp all extend java.util.Date, which the
				// instanceof Date check in loadData relies on.
				columnValue = resultSet.getDate(columnIndex);
				break;
			case Types.TIME:
				columnValue = resultSet.getTime(columnIndex);
				break;
			case Types.TIMESTAMP:
				columnValue = resultSet.getTimestamp(columnIndex);
				break;

			//strings - these are convertible to Interact string
			case Types.CHAR:
				// Binary, CLOB, ARRAY and similar columns are all read through getString, so the
				// text produced depends on the driver's conversion.
				columnValue = resultSet.getString(columnIndex);
				break;
			case Types.LONGVARBINARY:
				columnValue = resultSet.getString(columnIndex);
				break;
			case Types.VARBINARY:
				columnValue = resultSet.getString(columnIndex);
				break;
			case Types.LONGVARCHAR:
				columnValue = resultSet.getString(columnIndex);
				break;
			case Types.OTHER:
				columnValue = resultSet.getString(columnIndex);
				break;
			case Types.VARCHAR:
				columnValue = resultSet.getString(columnIndex);
				break;
			case Types.JAVA_OBJECT:
			case Types.DISTINCT:
			case Types.ARRAY:
			case Types.BLOB:
			case Types.CLOB:
				columnValue = resultSet.getString(columnIndex);
				break;

			//special handling for types that are NOT recognized as well-known types to Interact
			//but can be converted to string data type
			case Types.BOOLEAN:
			// These are read the same way as above, but each value is also printed to standard
			// output.
			case Types.DATALINK:
			case Types.LONGNVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.NCLOB:
			case Types.NULL:
			case Types.REF:
			case Types.ROWID:
			case Types.SQLXML:
			case Types.STRUCT:
				//if you want to handle any of these data types, you will need to write code to convert the value to something sensible.
				//this example code will cheat by casting all of the above to string values expecting the result set to do something reasonable.
				columnValue = resultSet.getString(columnIndex);
				System.out.println("retrieved column " + columnIndex + " that had unrecognized datatype " + dataType + " - casting as String instead for value:" + columnValue);
				break;
			default:
				// Any type code not listed above lands here, including driver-specific codes other
				// than 100 and 101.
				columnValue = resultSet.getString(columnIndex);
				//if you didn't find it above, go see if you want to handle the new data type
				System.out.println("retrieved column " + columnIndex + " that had unrecognized datatype " + dataType + " - casting as String instead for value:" + columnValue);
				break;
		}

		//finally, check if the value is null so an actual null value can be set, instead of persisting the conversion
		//done above.
		if (resultSet.wasNull()) {
			columnValue = null;
		}

		return columnValue;
	}
	
	//utility method to check if a string is blank or null
	static boolean isBlank(String str) {
        // A string of only spaces such as "  " counts as blank, the same as null.
        return (str == null) || (str.trim().length() == 0);
    }
}
