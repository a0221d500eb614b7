/*
 * Builds SQL text for the JDBC data-access layer: CREATE TABLE statements from Table metadata,
 * with primary and foreign key clauses, and parameterized INSERT statements. It also turns
 * TableInfo and ColumnInfo descriptions into Table and Column objects, mapping a numeric type code
 * to a database-specific column type through DatabaseColumnTypes. createTable calls createColumn
 * for each column, and createColumn dispatches to one of four type-specific factories. The
 * resulting Table can then be rendered by getCreateTableQueryString. All methods are static and
 * share no state apart from the logger.
 */
package com.pridaria.interact.flowchart.dataaccess.jdbcImpl;

import com.unica.afc.utils.StringUtil;
import com.unica.campaign.core.datamodel.metadata.Column;
import com.unica.campaign.core.datamodel.metadata.Table;
import com.unica.campaign.core.datamodel.metadata.TableType;
import com.unica.campaign.core.exceptions.unchecked.BugException;
import com.pridaria.Campaign.datamodel.baseimpl.interact.ColumnInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableInfo;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.dbspecific.DatabaseColumnTypes;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.logging.InteractLogger;

import java.io.Serializable;
import java.sql.Types;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class QueryUtil {	
	/**
	 * Written to only by getCreateTableQueryString, which logs the details of each key or
	 * ordinal-position failure before throwing.
	 */
	private static final InteractLogger logger = InteractLogger.getLogger(QueryUtil.class);
	
	/**
	* Converts the specified table into a query used within a 'CREATE TABLE' command.
	*/
	public static String getCreateTableQueryString(Table table, Table[] foreignKeyTables) throws DataAccessException
	{
		// A table with no columns cannot produce a valid statement, so it is rejected with the
		// table name as the error argument.
		Collection columns = table.getColumns();
		if (columns.isEmpty())
		{
			throw new DataAccessException(InteractErrorCode.TABLE_CONTAINS_NO_COLUMN, new Serializable[] {table.getFullTableName()});
		}
	    
		StringBuilder query = new StringBuilder();
		query.append("CREATE TABLE "); 
		String tableName = table.getFullTableName();
		query.append(tableName).append(" (");
		Map.Entry entry;
		int jdbcType, colSize;
		String colName;
    	String dataTypeName;
		boolean nullable;

		// Keying columns by ordinal position makes the statement list them in ascending position,
		// whatever order getColumns returns. Positions 3, 1, 2 are emitted as 1, 2, 3.
		TreeMap<Integer,Column> orderedColumnMap=new TreeMap<Integer,Column>();
		for(Object column:columns)
		{
			Column col=(Column) column;
			Integer position=col.getOrdinalPosition();
			// put returns the column already stored at that position, so a non-null result means
			// two columns claim the same slot. Both names are logged and generation stops.
			Object previous=orderedColumnMap.put(position,col);
			if(previous!=null)
			{
				logger.error("Table: " + tableName + " Column A: " + col.getName()	 + "and Column B: " +
							(((Column)previous).getName() + "have the same ordinal position: " + position));				
				throw new BugException("Two different columns have the same ordinal position");				
			}
		}

		// Puts a comma before every column except the first.
		boolean isFirst=true;
		for(Object mapEntry:orderedColumnMap.entrySet()){
			if(isFirst){
				isFirst=false;
			}else{
				query.append(", ");
			}
			entry=(Map.Entry) mapEntry;
			Column col= (Column)entry.getValue();
			colName = col.getName();
		    jdbcType = col.getDataType();
	        colSize = col.getSize();
	        dataTypeName = col.getDataTypeName();
			nullable = col.isNullable();
			query.append(colName);
			query.append(" ");
			query.append(dataTypeName);

			//---- Modify this section to use DBSpecific classes if different dbs use the same JDBC type
			//---- but require different query strings to create them.
			switch (jdbcType)
		    {
		        case Types.CHAR:
		        case Types.VARCHAR:			
		        case Types.LONGVARCHAR:
					query.append("(" + String.valueOf(colSize) + ") ");
					break;
		        case Types.DECIMAL:
		        	query.append("(");
				 	query.append( col.getDecimalDigits());
				 	query.append(",");
				 	query.append(col.getScaleDigits());
				 	query.append(")");
				 	break;
		    }		
			
			// Nullable columns get no constraint text, so the database default applies to them.
			if (!nullable)
			{
				query.append(" NOT NULL ");
			}
		}
		// The primary key clause follows the last column. Keys ID and SEQ append ",  PRIMARY KEY
		// (ID, SEQ)".
		String[] primaryKeyColumns = table.getPrimaryKeyColumnNames();
		if (primaryKeyColumns != null && primaryKeyColumns.length > 0)
		{
			query.append(", ");
			query.append(" PRIMARY KEY (");
		    query.append(primaryKeyColumns[0]);
		    for (int x = 1; x < primaryKeyColumns.length; x++)
		    {
		    	query.append(", " + primaryKeyColumns[x]);
		    }
		    query.append(")");
		}
		// Each referenced table's own primary key column names serve as both the local and the
		// referenced column list. The base table therefore needs columns with exactly those names.
		if (foreignKeyTables != null && foreignKeyTables.length > 0)
		{
			for (int x = 0; x < foreignKeyTables.length; x++)
			{
				// Overwriting primaryKeyColumns is harmless here because the base table's primary
				// key clause has already been appended.
				primaryKeyColumns = foreignKeyTables[x].getPrimaryKeyColumnNames();
				if (primaryKeyColumns == null || primaryKeyColumns.length <= 0)
				{
					logger.error("Table: " + foreignKeyTables[x].getFullTableName() + 
							" doesn't have any primary keys from which to add a foreign key from: " +	table.getFullTableName());
					logger.error(" Verify that the the table has primary keys associated to it.");
					throw new DataAccessException(InteractErrorCode.UNABLE_TO_CREATE_FOREIGN_KEY, null);
				}
				for (int y = 0; y < primaryKeyColumns.length; y++)
				{
					logger.debug("Foreign key reference query, pk: " + primaryKeyColumns[y]);
					// Looked up by name on the base table; a missing column means no local column
					// can carry this key.
					Column col = table.getColumn(primaryKeyColumns[y]);
					if (col == null)
					{
						logger.error("Trying to add a foreign key referece from " + table.getFullTableName() + " to: " +
									  foreignKeyTables[x].getFullTableName());
						logger.error(" BUT, the base table doesn't have a column with the foreign primary key of: " +
									 primaryKeyColumns[y]);
						throw new DataAccessException(InteractErrorCode.UNABLE_TO_CREATE_FOREIGN_KEY, null);
					}
					Column forCol = foreignKeyTables[x].getColumn(primaryKeyColumns[y]);
					if (forCol == null)
					{
						logger.error("Trying to add a foreign key referece from " + table.getFullTableName() + " to: " +
									  foreignKeyTables[x].getFullTableName());
						logger.error(" BUT, the foreign table doesn't have a column with the foreign primary key of: " +
									 primaryKeyColumns[y]);
						throw new DataAccessException(InteractErrorCode.UNABLE_TO_CREATE_FOREIGN_KEY, null);						
					}
					String baseDataTypeName = col.getDataTypeName();
					String forDataTypeName  = forCol.getDataTypeName();
					// Types are matched by exact, case-sensitive string comparison of the type
					// names; sizes and scales are not compared. A null name on either side also
					// fails.
					if (baseDataTypeName == null || forDataTypeName == null || !baseDataTypeName.equals(forDataTypeName))
					{
						logger.error("Trying to add a foreign key referece from " + table.getFullTableName() + " to: " +
									  foreignKeyTables[x].getFullTableName());
						logger.error(" BUT, the data types of the columns don't match: columnName:" + primaryKeyColumns[y] +
									 " base data type: " + baseDataTypeName + " foreign data type: " + forDataTypeName);
						throw new DataAccessException(InteractErrorCode.UNABLE_TO_CREATE_FOREIGN_KEY, null);
					}
				}
				// The clause is appended only after every key column has passed its checks. A
				// referenced table ORDERS with key ORDER_ID yields ",  FOREIGN KEY (ORDER_ID)
				// REFERENCES ORDERS ( ORDER_ID ) ", using that table's full name.
				query.append(", ");
				query.append(" FOREIGN KEY (");
			    query.append(primaryKeyColumns[0]);
			    for (int y = 1; y < primaryKeyColumns.length; y++)
			    {
			    	query.append(", " + primaryKeyColumns[y]);
			    }
			    query.append(")");
				query.append(" REFERENCES ");
				query.append(foreignKeyTables[x].getFullTableName());
				query.append(" ( ");
				query.append(primaryKeyColumns[0]);
			    for (int y = 1; y < primaryKeyColumns.length; y++)
			    {
			    	query.append(", " + primaryKeyColumns[y]);
			    }
			    query.append(" ) ");			
			}				
		}
		// Closes the parenthesis opened right after the table name.
		query.append(")");
		return query.toString();
	}
	/**
	* Create a Table from the specified TableInfo object.
	*/
	public static Table createTable(DataSourceConfig dataSourceConfig, TableInfo tableInfo) throws DataAccessException
	{
		Table table = new Table(tableInfo.getPhysicalName(), TableType.TABLE);
		// The data source's schema is applied only when the new Table reports no schema name of
		// its own.
		if (table.getSchemaName() == null)
		{
			table.setSchemaName(dataSourceConfig.getSchemaName());
		}
		for (ColumnInfo columnInfo : tableInfo.getColumnInfoList())
		{
			// Adding one to each order turns an order of 0 into ordinal position 1. Two
			// ColumnInfos with the same order produce columns that getCreateTableQueryString later
			// rejects.
			Column newColumn = createColumn(dataSourceConfig.getDbType(), columnInfo.getPhysicalColumnName(), 
												columnInfo.getColumnType(), columnInfo.getOrder() + 1);
			table.addColumn(newColumn);
		}
		return table;
	}
	
	/**
	 * Creates a Column object with a name, type and ordinalPosition.
	 * Type 1 is a string, 2 a float, 3 a date/time and 4 a number.
	 */
	public static Column createColumn(String databaseType, String name, 
						int type, int ordinalPosition) throws DataAccessException
	{
		// Codes 1 to 4 select string, float, date/time and number. Any other code throws, with the
		// code and column name as error arguments.
		switch (type)
		{
			case 1:
				return createStringColumn(databaseType, name, ordinalPosition);
			case 2:
				return createFloatColumn(databaseType, name, ordinalPosition);
			case 3:
				return createDateTimeColumn(databaseType, name, ordinalPosition);
			case 4:
				return createNumberColumn(databaseType, name, ordinalPosition);
			default:				
				throw new DataAccessException(InteractErrorCode.FLOWCHART_TEST_RUN_INVALID_COLUMN_TYPE, new Serializable[]{type, name});				
		}
		
	}
	
	/**
	 * Create a database column representing a Float.
	 */
	public static Column createFloatColumn(String databaseType, String name, 
								   		int ordinalPosition) throws DataAccessException
	{
		// A null lookup result means DatabaseColumnTypes has no float mapping for this database
		// type. The other three factories follow the same lookup-or-throw pattern.
		DatabaseColumnTypes.ColumnTypeInfo columnTypeInfo = DatabaseColumnTypes.getFloatColumnType(databaseType);
		if (columnTypeInfo == null)
		{
			throw new DataAccessException(InteractErrorCode.INVALID_DATABASE_TYPE, new Serializable[]{databaseType, name});
		}
		else
		{
			// The JDBC type, type name, size, precision and scale all come from the looked-up type
			// info, so callers control only the name and position.
			return new Column(
						name, 
						columnTypeInfo.getJDBCType(), 
						columnTypeInfo.getName(), 
						columnTypeInfo.getSize(), 
						columnTypeInfo.getPrecision(), 
						columnTypeInfo.getScale(),
						ordinalPosition, 
						true
						);
		}		
	}
	/**
	 * Create a database column representing a Number.
	 */
	public static Column createNumberColumn(String databaseType, String name, 
										   	int ordinalPosition) throws DataAccessException
	{
		DatabaseColumnTypes.ColumnTypeInfo columnTypeInfo = DatabaseColumnTypes.getNumberColumnType(databaseType);
		if (columnTypeInfo == null)
		{
			throw new DataAccessException(InteractErrorCode.INVALID_DATABASE_TYPE, new Serializable[]{databaseType, name});
		}
		else
		{
			return new Column(
						name, 
						columnTypeInfo.getJDBCType(), 
						columnTypeInfo.getName(), 
						columnTypeInfo.getSize(), 
						columnTypeInfo.getPrecision(), 
						columnTypeInfo.getScale(),
						ordinalPosition, 
						true
						);
		}
	}
	/**
	 * Create a database column representing a DateTime.
	 */
	public static Column createDateTimeColumn(String databaseType, String name, 
								   				int ordinalPosition) throws DataAccessException
	{
		DatabaseColumnTypes.ColumnTypeInfo columnTypeInfo = DatabaseColumnTypes.getDateTimeColumnType(databaseType);
		if (columnTypeInfo == null)
		{
			throw new DataAccessException(InteractErrorCode.INVALID_DATABASE_TYPE, new Serializable[]{databaseType, name});
		}
		else
		{
			return new Column(
						name, 
						columnTypeInfo.getJDBCType(), 
						columnTypeInfo.getName(), 
						columnTypeInfo.getSize(), 
						columnTypeInfo.getPrecision(), 
						columnTypeInfo.getScale(),
						ordinalPosition, 
						true
						);
		}
	}
	
	/**
	 * Create a database column representing a String.
	 */
	public static Column createStringColumn(String databaseType, String name, 
								   			int ordinalPosition) throws DataAccessException
	{
		DatabaseColumnTypes.ColumnTypeInfo columnTypeInfo = DatabaseColumnTypes.getStringColumnType(databaseType);
		if (columnTypeInfo == null)
		{
			throw new DataAccessException(InteractErrorCode.INVALID_DATABASE_TYPE, new Serializable[]{databaseType, name});
		}
		else
		{
			return new Column(
						name, 
						columnTypeInfo.getJDBCType(), 
						columnTypeInfo.getName(), 
						columnTypeInfo.getSize(), 
						columnTypeInfo.getPrecision(), 
						columnTypeInfo.getScale(),
						ordinalPosition, 
						true
						);
		}
	}
	
	/**
	 * Return the largest ordinal position found from the list of columns.
	 */
	public static int getMaxOrdinalPosition( Collection columns )
	{
		// Starting from 0 makes an empty collection return 0, and columns with negative positions
		// never raise the result. Every element must be a Column, or the cast fails.
		int maxOrdinalPosition = 0;
		Iterator iter = columns.iterator();
		while ( iter.hasNext() )
		{
			Column column = (Column)iter.next();
			if ( column.getOrdinalPosition() > maxOrdinalPosition )
			{
				maxOrdinalPosition = column.getOrdinalPosition();
			}
		}
		return maxOrdinalPosition;
	}
	/**
	 * Create an insert prepared statement for the specified columns.
	 * 
	 * This query will contain '?' values for each column.
	 */
	public static String createInsertQuery(String tableName, Set<String> columnNames)
	{
		// The column list and the placeholder list are built in step, so they always have the same
		// number of entries. Columns A and B in table T give "INSERT INTO T (A,B) VALUES (?,?)".
		StringBuilder sqlQuery = new StringBuilder();
		StringBuilder valueQuery = new StringBuilder();
		sqlQuery.append("INSERT INTO ").append(tableName).append(" ("); 
		
		boolean isFirst = true;
		// Columns appear in the Set's iteration order, so callers must bind parameters in that
		// same order. An empty set produces "INSERT INTO T () VALUES ()".
		for (String columnName : columnNames)
		{
			if (!isFirst)
			{
				sqlQuery.append(",");
				valueQuery.append(",");
			}
			else
			{
				isFirst = false;
			}
			sqlQuery.append(columnName);
			valueQuery.append("?");
		}
		sqlQuery.append(") VALUES (").append(valueQuery).append(")");
		
		return sqlQuery.toString();
	}

	/**
	 * If table name does not contain schema name, add schema name in front of table name.
	 * Otherwise, keep the table name as provided.
	 */
	public static String getFullTableName(String schemaName, String tableName) {
		// Any dot counts as an existing schema prefix. ("S", "T") gives "S.T", ("S", "X.T") stays
		// "X.T", and a blank schema gives "T".
		if (tableName.indexOf('.') == -1) {
			return (StringUtil.isBlank(schemaName) ? "" : (schemaName + ".")) + tableName;
		} else {
			return tableName;
		}
	}

	/**
	 * Returns the text in upper case so it can be compared case-insensitively.
	 */
	public static String caseInsensitive(String text){
		// String.toUpperCase without an argument uses the JVM's default locale.
		return text.toUpperCase();
	}
}
