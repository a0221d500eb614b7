package com.pridaria.interact.sqlparser;

import java.util.List;

/**
 * Represents the result of passing in a KEY to the SQLParser and processing the
 * KEY against SessionData
 * 
 * 
 */
public class ParsedResult implements IParsedResult {

	/**
	 * Construct the ParsedResult object
	 * 
	 * @param sql
	 *            - The template SQL, with '?' in place of all parameters
	 * @param data
	 *            - the object values are substitued in place of the '?' in the
	 *            sql statement
	 */
	public ParsedResult(String sql, List<Object> data) {
		_sql = sql;
		// The list is held as given, not copied, so later changes by the caller show through
		// getValues().
		_data = data;
	}

	/**
	 * Return a String containing a template for a SQL statement, where '?'
	 * parameters represent where VALUES from getValues() should be substituted
	 * in sequential order
	 * 
	 * 
	 * 
	 */
	@Override
	public String getSQLTemplate() {
		return _sql;
	}

	/**
	 * Returns a list of Objects that are to be bound as parameter values to the
	 * '?' parameters from the SQL template.
	 */
	@Override
	public List<Object> getValues() {
		return _data;
	}

	/**
	 * Useful for diagnostic purposes to view the results in a simple format
	 * 
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[ ParsedResult [ sql: ");
		sb.append(_sql);
		sb.append(" ] data: [");

		// A null value list prints as an empty data section; each value is followed by "|", so the
		// last one also ends with "|".
		if (_data != null) {
			for (Object o : _data) {
				sb.append(o);
				sb.append("|");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Package-private, so classes in this package can read or replace these fields directly.
	 */
	String _sql = null;
	List<Object> _data = null;
}
