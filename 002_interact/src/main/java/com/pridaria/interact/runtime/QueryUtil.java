package com.pridaria.interact.runtime;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

public class QueryUtil {
	
	/**
	 * Type codes outside java.sql.Types. They are grouped with the numeric types below and read as
	 * double.
	 */
	public static final int ORACLE_BINARY_FLOAT = 100;
	public static final int ORACLE_BINARY_DOUBLE = 101;
    protected static final HashMap<Integer,String> colTypeIntToString = new HashMap<Integer,String>();
    static {
        // Used only for display by getColumnTypeString. getObject switches on the numeric codes
        // directly and does not use this map.
        String[] pairs = "-7=BIT;-6=TINYINT;-5=BIGINT;-4=LONGVARBINARY;-3=VARBINARY;-2=BINARY;-1=LONGVARCHAR;0=NULL;1=CHAR;2=NUMERIC;3=DECIMAL;4=INTEGER;5=SMALLINT;6=FLOAT;7=REAL;8=DOUBLE;12=VARCHAR;91=DATE;92=TIME;93=TIMESTAMP;100=BINARY_FLOAT;101=BINARY_DOUBLE;1111=OTHER".split(";");
        for (String pair : pairs) {
        	String[] sides = pair.split("=");
        	int code = Integer.parseInt(sides[0]);
        	String string = sides[1];
        	colTypeIntToString.put(code,string);
        }
    }
    public static String getColumnTypeString(int code) {
        // An unknown code gives a readable message instead of null, so it can go straight into log
        // text.
        return colTypeIntToString.containsKey(code) ? colTypeIntToString.get(code) : "[unrecognized JDBC column type code (java.sql.Type): "+code+"]";
    }
    public static String getObjectTypeString(Object o) {
    	return (o == null) ? "null" : o.getClass().getSimpleName();
    }

	private static InteractLogger _logger = InteractLogger.getLogger(QueryUtil.class);

	
	/**
	 * Holds SQL with ? placeholders, and the values bound to them in order. The list position plus
	 * one is the JDBC parameter index.
	 */
	public static class SqlTemplate{

		private String _sql;
		private List<Object> _values;
		/**
		 * Public and may be empty, since the (sql, values) factory passes "". It is used in
		 * toString, equals and hashCode.
		 */
		public String _table;

		public SqlTemplate(String sql, List<Object> values, String table){
			_sql = sql;
			_values = values;
			_table = table;
		}

		public String getSql()
		{
			return _sql;
		}

		public List<Object> getValues()
		{
			return _values;
		}
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("SqlTemplate: table:");
			sb.append(_table);
			sb.append(",Sql:");
			sb.append(_sql);
			sb.append(",Values:");

			if(_values != null){
				for(int x=0; x<_values.size(); x++){

					sb.append(_values.get(x));
					if((x+1)<_values.size()){
						sb.append(",");
					}
				}
			}

			return sb.toString();


		}
		
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof SqlTemplate))
				return false;
			SqlTemplate sqlT = (SqlTemplate) o;
			
			// Null-safe comparison of sql, values and table. Two templates are equal only if all
			// three match, consistent with hashCode.
			if (sqlT.getSql()!= null) {
		         if(!sqlT.getSql().equals(this.getSql())) {
	        	       return false;
		         }	
			} else if (this.getSql()!=null){
				return false;
			}
			
			if (sqlT._values != null) {
	            if(!sqlT.getValues().equals(this.getValues())) {
	        	    return false;
	            }	
			} else if (this.getValues() != null) {
				return false;
	        }
			
			if (sqlT._table != null) {
		         if (!sqlT._table.equals(_table)) {
		        	 return false;
		         }		
			} else if (_table != null) {
				return false;
	        }
			
			return true;
		}
		
		@Override
		public int hashCode() {
	        final int PRIME = 31;
	        int result = 1;
	        result = PRIME * result + ((_sql == null) ? 0 : _sql.hashCode());
	        result = PRIME * result + ((_values == null) ? 0 : _values.hashCode());
	        result = PRIME * result + ((_table == null) ? 0 : _table.hashCode());
	        return result;
	    }

	}
	
	public static SqlTemplate buildSqlTemplate(String sql, List<Object> values){
		// Values may be null, and then no parameters are bound. The table is "" here, not null.
		return new SqlTemplate(sql.toString(), values, "");
		
	}

	

	public static SqlTemplate buildSqlTemplate(String table, IAudienceID audienceId){

		_logger.debug("Calling QueryUtil.buildSqlTemplate");

		StringBuilder sql = new StringBuilder();
		List<Object> audienceValues = null;
		
		// sql
		sql.append("select * from ");
		// The table name is appended as-is, not bound, because only values can be placeholders.
		// The audience id values are always bound.
		sql.append(table); // these are the profile table name derived from  the audience level
		// A null audienceId gives "select * from table" with no where clause and null values, so
		// every row is read.
		if(audienceId != null)
		{
			sql.append(" where ");
			int count = audienceId.getComponentNames().size();
			int index = 0;
			audienceValues = new ArrayList<Object>();
			// Each component becomes "NAME = ?" and conditions are joined by " and ". For example,
			// components a and b give "select * from T where A = ?  and B = ? " with two values.
			for(String name : audienceId.getComponentNames())
			{
				// column names of the audience id are used in upper case
				sql.append(name.toUpperCase());
				sql.append(" = ? ");
				audienceValues.add(audienceId.getComponentValue(name));
				if((index + 1) < count){
					sql.append(" and ");
				}
				index++;
			}
		}
		
		QueryUtil.SqlTemplate templ = new QueryUtil.SqlTemplate(sql.toString(), audienceValues, table);
		_logger.debug(templ.toString());
		return templ;

	}

	public static List<Map<String, Object>> executeQuery(String jndi, QueryUtil.SqlTemplate sqlTemplate, boolean upperCase, boolean closeConnection) throws SystemException {
		Connection conn = null;
		try
		{
			_logger.debug("jndi:" + jndi);
			// All five lookup or driver failures are mapped to the same error code, with the JNDI
			// name as the argument.
			conn = DataSourceUtil.getConnection(jndi);
		}
		catch(InstantiationException ie)
		{
			Serializable[] args = {jndi};
			throw new SystemException(InteractErrorCode.PROFILE_DATASOURCE_CONNECTION_FAILED, args, ie, ie.toString());
		}
		catch(SQLException se)
		{
			Serializable[] args = {jndi};
			throw new SystemException(InteractErrorCode.PROFILE_DATASOURCE_CONNECTION_FAILED, args, se, se.toString());
		}
		catch(IllegalAccessException iae)
		{
			Serializable[] args = {jndi};
			throw new SystemException(InteractErrorCode.PROFILE_DATASOURCE_CONNECTION_FAILED, args, iae, iae.toString());
		}
		catch(NamingException ne)
		{
			Serializable[] args = {jndi};
			throw new SystemException(InteractErrorCode.PROFILE_DATASOURCE_CONNECTION_FAILED, args, ne, ne.toString());
		}
		catch(ClassNotFoundException ce)
		{
			Serializable[] args = {jndi};
			throw new SystemException(InteractErrorCode.PROFILE_DATASOURCE_CONNECTION_FAILED, args, ce, ce.toString());
		}

		List<Map<String, Object>> list = executeQuery(conn, sqlTemplate, upperCase, true);
		return list;
	}

	/**
	 * When closeConnection is false the caller still owns the connection and must close it. The
	 * result set and statement are always closed here.
	 */
	public static List<Map<String, Object>> executeQuery(Connection conn, QueryUtil.SqlTemplate sqlTemplate, boolean upperCase, boolean closeConnection) throws SystemException
	{


		// result
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		PreparedStatement stmt = null;
		ResultSet resultSet = null;

		try{

			// statement
			stmt = conn.prepareStatement(sqlTemplate.getSql());

			// set parameters
			if(sqlTemplate.getValues() != null){
			   int sqlPosition = 1;
			   for(int x=0; x<sqlTemplate.getValues().size(); x++){
					Object value = sqlTemplate.getValues().get(x);
					setParameter(stmt, sqlPosition, value);
					sqlPosition++;
				}
			}

			// execute is used instead of executeQuery. getResultSet returns null if no result set
			// was produced, and readResult then leaves the list empty.
			stmt.execute();
			resultSet = stmt.getResultSet();

			// read result
		
			readResult(list, resultSet, upperCase);		
		
		}catch(SQLException se){
			
			// The error arguments carry the whole template, including bound values, from toString.
			Serializable[] args = {sqlTemplate.toString()};
			
			throw new SystemException(InteractErrorCode.PROFILE_SQL_EXECUTION_FAILED, args, se, se.getMessage());
			
		}finally{
			DataSourceUtil.closeResultSet(resultSet);
			DataSourceUtil.closeStatement(stmt);
			if (closeConnection)
				DataSourceUtil.closeConnection(conn, false);
		}

		return list;
	}

	public static void readResult(List<Map<String, Object>> list, ResultSet resultSet, boolean upperCase)
			throws SystemException
	{
		if(resultSet == null)
		{
			return;
		}

		try
		{
			while(resultSet.next())
			{
				// Metadata is read again for each row. A result with no rows adds nothing to the
				// list.
				ResultSetMetaData meta = resultSet.getMetaData();
				int colCount = meta.getColumnCount();
				Map<String, Object> map = new HashMap<String, Object>();
				for(int x = 0; x < colCount; x++)
				{
					String colName = meta.getColumnName(x + 1);
					// The duplicate check uses the raw name, but with upperCase the key stored is
					// upper-cased. So a later column differing only in case can overwrite an
					// earlier value instead of being skipped.
					if(!(map.containsKey(colName)))
					{
						if (upperCase)
							map.put(colName.toUpperCase(), getObject(resultSet, x + 1, meta.getColumnType(x + 1)));
						else
							map.put(colName, getObject(resultSet, x + 1, meta.getColumnType(x + 1)));
					}
					else if (_logger.isTraceEnabled())
						{
							_logger.trace("Duplicate Column " + colName + " - use the value from the first apperance in the query");
						}
					
				}

				list.add(map);


			}
		}
		catch(SQLException e)
		{
			throw new SystemException(InteractErrorCode.PROFILE_RESULT_SET_READ_FAILED, null, e, e.toString());
		}

	}


	/**
	 * Binds by exact class: String, Double, java.util.Date and Long. Any other non-null type, such
	 * as Integer or BigDecimal, leaves the parameter unbound.
	 */
	private static void setParameter(PreparedStatement stmt, int position, Object object) throws SQLException
	{

		if(object != null)
		{
			
			// Subclasses do not match getClass().equals, so a java.sql.Timestamp value is not
			// handled by the Date branch.
			if(object.getClass().equals(String.class))
			{
				stmt.setString(position, ((String)object));
			}
			else if(object.getClass().equals(Double.class))
			{
				stmt.setDouble(position, ((Double)object).doubleValue());
			}			
			else if(object.getClass().equals(java.util.Date.class))
			{
				java.sql.Timestamp ts = new java.sql.Timestamp(((java.util.Date)object).getTime());
				stmt.setTimestamp(position, ts);
			}
			else if(object.getClass().equals(Long.class))
			{
				stmt.setLong(position, ((Long)object).longValue());
			}	
		}
		else
		{ 
			// A null is bound with the parameter type the driver reports, which needs
			// ParameterMetaData support from the driver.
			stmt.setNull(position, stmt.getParameterMetaData().getParameterType(position));
		}
		
	}

	
	/** Returns a type-mapped object value for the object in the ResultSet.
	 *
	 * @param resultSet the ResultSet (the cursor should be positioned at the row where the columnIndex is defined)
	 * @param columnIndex the index of the column to be retrieved
	 * @param dataType the datatype of the column according to the JDBC driver
	 * @return an Object containing the value, with the specific object type sometimes depending on the column type
	 */
	private static Object getObject(ResultSet resultSet, int columnIndex, int dataType)
			throws SQLException
	{
		Object columnValue = null;
		// Binary and LOB types are read with getString, while BINARY is read with getDouble. Every
		// numeric type, including BIGINT, becomes a Double, so longs above 2^53 lose precision.
		switch (dataType) {
        case -9: //NVARCHAR
        case 12: //VARCHAR
        case -15: //NCHAR
        case 1: //CHAR
        case -1: //LONGVARCHAR
        case -4: //LONGVARBINARY
        case 2005: //CLOB
        case -3: //VARBINARY
        case 1111: //OTHER
        case 2004: //BLOB
        case 2003: //ARRAY
        case 2001: //DISTINCT
        case 2000: //JAVA_OBJECT
        	//treat all these datatypes as string
        	columnValue = resultSet.getString(columnIndex);
        	break;
        			
        case 2: //NUMERIC
        case 3: //DECIMAL
        case 7: //REAL
        case 6: //FLOAT
        case 8: //DOUBLE
        case 4: //INTEGER
        case 5: //SMALLINT
        case -5: //BIGINT
        case -6: //TINYINT
        case -7: //BIT
        case QueryUtil.ORACLE_BINARY_DOUBLE: //BINARY_DOUBLE
        case QueryUtil.ORACLE_BINARY_FLOAT: //BINARY_FLOAT
        case -2: //BINARY
        	//treat all these numeric types as double
        	//for TINYINT & BIT, the booleans (0 or 1) will be returned as doubles
        	columnValue = Double.valueOf(resultSet.getDouble(columnIndex));
        	break;
        	
        case 91: 
        	//DATE
        	columnValue = resultSet.getDate(columnIndex);
        	break;
        case 92: //TIME
        	columnValue = resultSet.getTime(columnIndex);
        	break;
        case 93: //TIMESTAMP
        	columnValue = resultSet.getTimestamp(columnIndex);
        	break;
                         
        // An unknown type is still read, as a String, and a warning with the value is logged.
        default:
        	columnValue = resultSet.getString(columnIndex);
        	_logger.warn("retrieved column " + columnIndex + " that had unrecognized datatype " + dataType + " - casting as String instead for value:" + columnValue);
        	break;
		}
		//a SQL NULL is returned as null rather than the getter's default value
		if (resultSet.wasNull()) columnValue = null;
		 
		return columnValue;
		
		
	}

	/** Determines whether the JDBC column type code is for a numeric type
	 *  whose result from the column is read as double.
	 * @param dataType
	 * @return true if the dataType is a numeric type, false otherwise
	 */
	public static boolean isNumericDbType(int dataType)
	{
		// Must stay in step with the numeric group in getObject, so that callers can predict a
		// Double value.
		switch (dataType) {
        case 2: //NUMERIC
        case 3: //DECIMAL
        case 7: //REAL
        case 6: //FLOAT
        case 8: //DOUBLE
        case 4: //INTEGER
        case 5: //SMALLINT
        case -5: //BIGINT
        case -6: //TINYINT
        case -7: //BIT
        case QueryUtil.ORACLE_BINARY_DOUBLE: //BINARY_DOUBLE
        case QueryUtil.ORACLE_BINARY_FLOAT: //BINARY_FLOAT
        case -2: //BINARY
        	return true;
		
        default:
        	return false;
		}
	}
	
	/** 
	 * 
	 * @param dataType
	 * @return true if the dataType is ANSI/ISO date, time or timestamp type, false otherwise
	 */
	public static boolean isDateDbType(int dataType)
	{
		switch (dataType) {
        case 91: //DATE
        case 92: //TIME
        case 93: //TIMESTAMP
         	return true;
		
        default:
        	return false;
		}
	}
	
	/**
	 * @param dataType the JDBC datatype defined in {@link java.sql.Types}
	 * @return true for the datatypes whose values are read as strings
	 */
	public static boolean isStringDbType(int dataType)
	{
		// Must stay in step with the string group in getObject. Unknown types also come back as
		// String, but return false here.
		switch (dataType) {
        case -9: //NVARCHAR
        case 12: //VARCHAR
        case -15: //NCHAR
        case 1: //CHAR
        case -1: //LONGVARCHAR
        case -4: //LONGVARBINARY
        case 2005: //CLOB
        case -3: //VARBINARY
        case 1111: //OTHER
        case 2004: //BLOB
        case 2003: //ARRAY
        case 2001: //DISTINCT
        case 2000: //JAVA_OBJECT
        	return true;
        default:
        	return false;
		}
	}

	/**
	 * Use this method to format the PASSED IN column name for a query against the runtime profile table.
	 * This method assumes that the field names are all in UPPER case.
	 * @param columnName the column name as it will appear in a SQL statement
	 * @return the column name in a representation that will ensure that it is treated as case-insensitive
	 */
	public static String caseInsensitive(String columnName) {
		// Only upper-cases the name. It does not quote it, so it relies on the database folding
		// unquoted names to upper case.
		return columnName.toUpperCase();
	}

	/** 
	 * Executes the batch and, when it fails, logs the cause and every exception
	 * in the chain of the SQLException before rethrowing it.
	 * <p>
	 * The logging of the chain can be turned off with the system property
	 * com.pridaria.interact.runtime.QueryUtil.hideChainedException.
	 * @param stmt the statement we used to batch our updates
	 * @param logger to print out the chained exceptions
	 * @return the int array of update counts
	 * @throws SQLException
	 */
	public static int[] executeBatch(PreparedStatement stmt, InteractLogger logger) throws SQLException {
		try {
			return stmt.executeBatch();
		}
		catch (SQLException e) {
			if ((logger != null)
					&& (logger.isInfoEnabled())
					&& (!Boolean.getBoolean("com.pridaria.interact.runtime.QueryUtil.hideChainedException"))) {
					Throwable t = e.getCause();
					if (t != null) {
						logger.info("Cause:", t);
					}
					// Identity-based, so a chain that loops back to an exception already logged
					// stops the walk instead of running forever.
					IdentityHashMap<SQLException,Object> processedExceptions = new IdentityHashMap<SQLException,Object>();
					// walk the chain, stopping on a loop
					SQLException ex = e;
					int idx = 0;
					while ((ex=ex.getNextException()) != null
							&& (!processedExceptions.containsKey(ex))) {
						idx++;
						// The values only mark presence, so any non-null object will do.
						processedExceptions.put(ex, new Object()); //must guarantee non-null
						logger.info("Exception in chain " + idx, ex);
					}
			}
			// The original exception is always rethrown, whether or not anything was logged.
			throw e;
		}
	}
}
