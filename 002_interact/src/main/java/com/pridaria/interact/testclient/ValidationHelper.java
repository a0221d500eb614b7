/*
 * Static checks against the database behind a DataSourceConfig, done through JDBC metadata or an
 * empty query. Each method opens its own connection by the config's JNDI name and closes its
 * result set, statement and connection in a finally block, so nothing stays open between calls.
 * The table and column checks first drop any schema prefix from the table name, then fold the
 * table and schema names to the case the database stores. The schema check compares names without
 * regard to case, while the procedure check passes the name to the driver as given.
 */
package com.pridaria.interact.testclient;

import com.pridaria.interact.configuration.bean.DataSourceConfig;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.runtime.QueryUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class ValidationHelper {

	/**
	 * Any failure is wrapped in a plain Exception, so the driver's exception is reached through
	 * getCause.
	 */
	public static Connection getConnection(DataSourceConfig cfg) throws Exception {
		Connection conn = null;
		try {
			conn = DataSourceUtil.getConnection(cfg.getJndiName());
		} catch(Exception e){
			throw new Exception(e);
		}
		return conn;
	}
	
	public static boolean isSchemaValid(DataSourceConfig cfg) throws Exception {
		String schema = cfg.getSchema();
		Connection conn = null;
		ResultSet rs = null;
		DatabaseMetaData dbm = null;
		boolean ok = false;

		try {
			conn = getConnection(cfg);
			dbm = conn.getMetaData();
			rs = dbm.getSchemas();

			while(rs.next()){
				// Column 1 of getSchemas is the schema name. The match ignores case, so "App"
				// finds "APP"; a null configured schema never matches, and the result is false.
				if( rs.getString(1).equalsIgnoreCase(schema) ) {
					ok = true;
					break;
				}
			} 

		} catch (Exception e) {
			throw new Exception(e);
		} finally {
		    DataSourceUtil.closeResultSet(rs);
		    DataSourceUtil.closeConnection(conn, false);
		}
		return ok;		 
	}

	public static boolean isTableValid(DataSourceConfig cfg, String tableName) throws Exception
	{
		Connection conn = null;
		ResultSet rs = null;
		DatabaseMetaData dbm = null;
		String schemaName = cfg.getSchema();
		boolean ok = false;

		try {
			conn = getConnection(cfg);
			dbm = conn.getMetaData();

			//the table can be specified as hello.xxxEvent, we need to strip out the hello. getTables 
			// does not pass against schema name if schema name is appended in front of the table name.
	        if( tableName.indexOf(".") >= 0) {
	            tableName = tableName.substring(tableName.indexOf(".") + 1);
	        }

	        // Metadata lookups compare stored names, so on a database that stores upper case,
	        // "xxxEvent" must become "XXXEVENT" to be found. Where neither case is reported, names
	        // are left as given.
	        if( dbm.storesUpperCaseIdentifiers() ) {
	        	tableName = tableName.toUpperCase();
	        	if( schemaName != null ) schemaName = schemaName.toUpperCase();
	        } else if( dbm.storesLowerCaseIdentifiers() ) {
	        	tableName = tableName.toLowerCase();
	        	if( schemaName != null ) schemaName = schemaName.toLowerCase();
	        }


	        // The schema and table arguments are JDBC search patterns, so "_" and "%" in a name
	        // act as wildcards. A null schema does not narrow the search. Any one matching row
	        // counts as valid.
	        rs = dbm.getTables(null, schemaName, tableName, null);
			if( rs.next() ) ok = true;
		} catch(SQLException e) {
			// Only the message is kept in the new SQLException. Exceptions from getConnection are
			// plain Exceptions and are not caught here, so they pass through unchanged.
			throw new SQLException(e.getMessage());
		} finally {
		     DataSourceUtil.closeResultSet(rs);
		     DataSourceUtil.closeConnection(conn, false);
		}
		return ok;
	}
	
	public static List<String> getColumns(DataSourceConfig cfg, String tableName) throws Exception {
        
        List<String> columns = new ArrayList<String>();
	    Connection conn = null;
        DatabaseMetaData dbm = null;
        String schemaName = cfg.getSchema();
        ResultSet rs = null;
        Statement stmt = null;
        
        try {
        	conn = getConnection(cfg);
        	dbm = conn.getMetaData();
        	
        	//the table can be specified with schema i.e. hello.xxxEvent, we just need xxxEvent 
        	if( tableName.indexOf(".") >= 0) {
        		// Only the text before the first dot is removed, so "a.b.c" becomes "b.c".
        		tableName = tableName.substring(tableName.indexOf(".") + 1);
        	}
        	
        	if( dbm.storesUpperCaseIdentifiers()) {
    	        	tableName = tableName.toUpperCase();
    	        	if( schemaName != null ) schemaName = schemaName.toUpperCase();
	        } else if( dbm.storesLowerCaseIdentifiers() ) {
        			tableName = tableName.toLowerCase();
        			if( schemaName != null ) schemaName = schemaName.toLowerCase();
        	}
        	
        	stmt = conn.createStatement();
        	// The condition 1=2 returns no rows but still gives full column metadata. For example,
        	// schema "app" and table "x.Event" on an upper-case database give "select * from
        	// APP.EVENT where 1=2".
        	String query = "select * from " + ((schemaName==null) ? "" : schemaName+".") + tableName + " where 1=2";
        	rs = stmt.executeQuery(query);
        	ResultSetMetaData metaData = rs.getMetaData();
        	int colCount = metaData.getColumnCount();
        	// Column indexes in ResultSetMetaData start at 1, so the list keeps the table's column
        	// order.
        	for(int idx=1;idx<=colCount;idx++){
        		columns.add(QueryUtil.caseInsensitive(metaData.getColumnName(idx)));
        	}
        	
        } catch( SQLException e) {
            throw new SQLException(e.getMessage());
        } finally {
        	DataSourceUtil.closeResultSet(rs);
        	DataSourceUtil.closeStatement(stmt);
	        DataSourceUtil.closeConnection(conn, false);	    	
        }
	    
        return columns;		
	}
	
	/**
	 * A null name returns false without opening a connection. Every failure, including one from
	 * getConnection, is turned into a SQLException that carries only the message.
	 */
	public static boolean isProcedureValid(DataSourceConfig cfg, String proc) throws SQLException
    {
        if( proc==null ) return false;

	    Connection conn = null;
        ResultSet rs = null;
        DatabaseMetaData dbm = null;
        String schemaName = cfg.getSchema();
        boolean ok = false;
        
        try {
        	conn = getConnection(cfg);
        	dbm = conn.getMetaData();
	        rs = dbm.getProcedures(null, schemaName, proc);

	        if( rs.next() ) ok = true;
        } catch(Exception e) {
            throw new SQLException(e.getMessage());
        } finally {
        	DataSourceUtil.closeResultSet( rs );
        	DataSourceUtil.closeConnection( conn, false );
        }
        return ok;
	}
}
