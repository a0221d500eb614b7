/*
 * Builds a Table describing a database table's columns from a JDBC connection. The
 * DataSourceConfig overload opens a connection with retries and hands it to the Connection
 * overload with closing enabled. That overload case-folds the table and schema names to match how
 * the database stores identifiers, creates a TABLE-typed Table, and fills it through getColumns.
 * getColumns runs a query that returns no rows and reads each column's details from the result set
 * metadata. Any failure becomes a DataAccessException.
 */
package com.pridaria.interact.dao.jdbc;

import com.unica.campaign.core.datamodel.metadata.Column;
import com.unica.campaign.core.datamodel.metadata.Table;
import com.unica.campaign.core.datamodel.metadata.TableType;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.MetadataDAO;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.logging.InteractLogger;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database implementation of the Metadata Data Access layer.
 * 
 */
public class MetadataDAOJdbcImpl implements MetadataDAO {

	private static final int TABLE_TABLE_CAT = 1;
	private static final int TABLE_TABLE_SCHEM = 2;
	private static final int TABLE_TABLE_NAME = 3;
	private static final int TABLE_TABLE_TYPE = 4;
	private static final int TABLE_REMARKS = 5;
	private static final int TABLE_TYPE_CAT = 6;
	private static final int TABLE_TYPE_SCHEM = 7;
	private static final int TABLE_TYPE_NAME = 8;
	private static final int TABLE_SELF_REFERENCING_COL_NAME = 9;
	private static final int TABLE_REF_GENERATION = 10;

	private static final int PK_TABLE_CAT = 1;
	private static final int PK_TABLE_SCHEM = 2;
	private static final int PK_TABLE_NAME = 3;
	private static final int PK_COLUMN_NAME = 4;
	private static final int PK_KEY_SEQ = 5;
	private static final int PK_NAME = 6;
	
	private static InteractLogger logger = InteractLogger.getLogger(MetadataDAOJdbcImpl.class);	
	
	public Table getTableColumnMetadata(DataSourceConfig dataSourceConfig, String tablename, String schemaName) throws DataAccessException { 
		
		// The connection is opened here, so the delegate is told to close it when it finishes.
		Connection connection = DataSourceUtil.getConnectionWithRetries(dataSourceConfig);
		return getTableColumnMetadata(connection, tablename, schemaName, true);
		
	}


	public Table getTableColumnMetadata(Connection connection, String tablename, String schemaName, boolean closeConnection) throws DataAccessException
	{
		// strip off the table schema
		tablename = tablename.substring(tablename.indexOf('.')+1);
		// The substring keeps everything after the first dot: "SCH.ORDERS" becomes "ORDERS", and a
		// name with no dot is kept whole because indexOf returns -1 and -1+1 is 0.
		logger.debug("Begin getTableColumnMetadata(): tablename:"+tablename);

		Table table = null;

		try {
			DatabaseMetaData metaData = connection.getMetaData();


			if (tablename != null) {
				// Names are folded to the case the database uses for unquoted identifiers; if it
				// reports neither upper nor lower case, the given case is kept.
				if (metaData.storesUpperCaseIdentifiers())
				{
					tablename = tablename.toUpperCase();
				}
				else if (metaData.storesLowerCaseIdentifiers())
				{
					tablename = tablename.toLowerCase();
				}
			}
			if (schemaName != null) {
				if (metaData.storesUpperCaseIdentifiers())
				{
					schemaName = schemaName.toUpperCase();
				}
				else if (metaData.storesLowerCaseIdentifiers())
				{
					schemaName = schemaName.toLowerCase();
				}

			}    	   

			table = new Table(schemaName, tablename, TableType.getTableType(TableType.TABLE.toString()));

			//obtain columns
			getColumns(connection, table);
			
			 

		} catch (Exception e) {
			logger.debug("Error while trying to get meta data");
			// Every exception, including SQLExceptions from getColumns, is wrapped with its
			// localized message and keeps the original as its cause.
			throw new DataAccessException(
					InteractErrorCode.DATA_ACCESS_ERROR,
					new Serializable[] { e.getLocalizedMessage() }, e);
		} finally {
			// Callers that pass false keep ownership of their connection. Otherwise it is closed
			// whether or not an exception was thrown.
			if (closeConnection) {
				DataSourceUtil.closeConnection(connection, false);
			}
		}

		logger.debug("End getTableColumnMetadata().");
		return table;
	}


	private void getColumns(Connection connection, Table table) throws SQLException
	{
		logger.debug("Getting columns using query");
		StringBuffer queryBuffer = new StringBuffer("select * from ");
		queryBuffer.append(table.getFullTableName());
		// The condition is never true, so no rows come back and only the result set's column
		// metadata is used.
		queryBuffer.append(" where 1 = 2");
		logger.debug("Using query: " + queryBuffer.toString()+ "  to get the column metadata");
		Statement st = connection.createStatement();
		try {
		    ResultSet rs = st.executeQuery(queryBuffer.toString());
		    ResultSetMetaData rsdata = rs.getMetaData();
		    int columnCount = rsdata.getColumnCount();
			
			logger.debug("Found "+columnCount + " columns for table: "+table.getName()+"");

			for (int x=0;x<columnCount;x++)
			{
				// JDBC column indexes start at 1, so loop index 0 reads column 1.
				int ordinalPosition = x+1;
				String columnName = rsdata.getColumnName(ordinalPosition);
				int dataType = rsdata.getColumnType(ordinalPosition);
				String dataTypeName = rsdata.getColumnTypeName(ordinalPosition);
				int columnSize = rsdata.getColumnDisplaySize(ordinalPosition);
				int decimalDigits = rsdata.getPrecision(ordinalPosition);
				int scaleDigits = rsdata.getScale(ordinalPosition);
				int isNullable = rsdata.isNullable(ordinalPosition);
							
				// Only 0 (columnNoNulls) maps to false. Nullable (1) and unknown (2) both become
				// true.
				table.addColumn(new Column(columnName, dataType, dataTypeName, columnSize,
						decimalDigits, scaleDigits, ordinalPosition, (isNullable==0)?false:true));
			}
			rs.close();
		} finally {
			// Closing the statement in finally releases it even when the query or a metadata call
			// throws.
			st.close();
		}
		logger.debug("Getting columns using query DONE");
	}




}
