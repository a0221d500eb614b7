package com.pridaria.interact.dao.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Implementations read results only; the statement is prepared and executed by the caller.
 */
public interface QueryWorker extends StatementSetter {
	/**
	 * A ResultSet has been produced by an executed query. Extract objects from the ResultSet and
	 * return object array.
	 * @param rs ResultSet to extract object data from.
	 * @return Object instance representing the results of the query execution.
	 * @throws SQLException if there is an error reading the ResultSet
	 */
    public abstract Object parseResultSet( final ResultSet rs ) throws SQLException;
}
