/*
 * Immutable pairing of a query string with a QuerySource tag telling whether it is BuiltIn or an
 * Override.
 */
package com.pridaria.interact.util.dbaccess;

public class Query {
	public enum QuerySource {BuiltIn, Override};

	private final String query;
	private final QuerySource source;

	public Query(String query, QuerySource source) {
		this.query = query;
		this.source = source;
	}
	
	public String getQuery() {
		return query;
	}
	
	public QuerySource getSource() {
		return source;
	}
}
