package com.pridaria.interact.flowchart.dataaccess;

import com.pridaria.Campaign.datamodel.baseimpl.interact.ColumnInfo;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.exceptions.DataAccessException;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is implementation of IRowIterator interface
 * and is extended to provide functionality to iterate over
 * ResultSets performed to retrieve particular data.
 *
 */
public class RowIterator implements IRowIterator {
	private ResultSet resultSet;
	//connection is kept here so that it can be closed
	//after the resultSet has been closed
	private Connection connection;
	private Set<String> columnNames;
	private List<ColumnInfo> columns;
	private String sqlQuery;

	/**
	 * Creates a row iterator for iterating a result set.
	 *
	 * @param rs the result set
	 * @param connection the connection the result set belongs to
	 * @param columnNames the column names
	 * @param columns the column infos, in result set order
	 * @param sqlQuery the query, used in error messages
	 */
	public RowIterator(ResultSet rs, Connection connection, Set<String> columnNames, List<ColumnInfo> columns, String sqlQuery) {
		this.resultSet = rs;
		this.connection = connection;
		this.columnNames = columnNames;
		this.columns = columns;
		this.sqlQuery = sqlQuery;
	}

	/**
	 * @return the next row of data or null if no more data rows
	 */
	public Map<String,Object> getNext() throws DataAccessException {
		try{
			return iterate();
		}
		catch (Exception e){
			// Any failure, including a runtime one, is wrapped with the query text for the error
			// message.
			throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR_WITH_QUERY, new Serializable[]{e.getLocalizedMessage(), sqlQuery}, e);
		}
	}

	/**
	 * Iterates over resultset , extract and returns the data at
	 * particular column into Map.
	 *
	 * @return Map
	 * @throws SQLException
	 */
	private Map<String, Object> iterate() throws SQLException {
		Map<String, Object> rowMap = null;
		// Column names are paired with columns by position, so columnNames must iterate in result
		// set order and have at least as many entries as columns.
		Iterator<String> iter = columnNames.iterator();

		// Returns null once the result set is exhausted, which ends iteration.
		if (resultSet.next()) {
		rowMap = new HashMap<String, Object>();

			for(int i=0; i < columns.size(); i++){
				ColumnInfo columnInfo = columns.get(i);

				int columnType = columnInfo.getColumnType();

				Object columnValue=null;

				switch(columnType)
				{
				case 1: // string column; getString() works for any character type
					// JDBC column indexes start at 1, hence i+1.
					columnValue = resultSet.getString(i+1);
					break;

				case 2: // numeric column
					// getDouble returns 0 for SQL NULL; the wasNull check below turns it back into
					// null.
					columnValue = resultSet.getDouble(i+1);
					break;

				case 3: // date/time column
					columnValue = resultSet.getTimestamp(i+1);
					break;

				default:
					columnValue = resultSet.getObject(i+1);
					break;

				}
				// wasNull must be read right after the getter for the same column.
				if(resultSet.wasNull())
					columnValue=null;
				rowMap.put(iter.next(), columnValue);
			}
		}
		return rowMap;
	}

	/**
	 * Closes the iterator. The iterator should release all
	 * its resources.
	 */
	public void closeIterator() {
		//resultSet is closed first, necessary in the case the connection
		//is associated with resultset represented by this iterator
		DataSourceUtil.closeResultSet(this.resultSet);
		// The connection is closed even if the result set close fails inside the helper.
		DataSourceUtil.closeConnection(this.connection, false);
	}
}
