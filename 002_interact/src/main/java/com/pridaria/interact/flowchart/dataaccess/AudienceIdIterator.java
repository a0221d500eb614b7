package com.pridaria.interact.flowchart.dataaccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is implementation of IRowIterator interface
 * to access Iterator of Map containing combination of
 * fieldName/fieldValue pairs from List of fieldValue against column name
 * passed in results argument. Result will be accessed bases on fieldNames
 * provided in columnName argument.
 * The values are expected to be fetched before construction of an object of this class.
 */
public class AudienceIdIterator implements IRowIterator {
	/**
	 * Values per column name; each list holds one entry per row, so lists are expected to have
	 * equal length.
	 */
	private Map<String, List<Object>> results;
	private Set<String> columnNames; // These should be entrys/columns in results Map
	private Iterator<Map<String,Object>> iterator = null;

	public AudienceIdIterator(Map<String, List<Object>> results, Set<String> columnNames){
		this.results = results;
		this.columnNames = columnNames;
		// The iterator is built once here; changes to results after construction are not seen
		// unless updateIterator is called again.
		this.updateIterator();
	}

	public void closeIterator() {
		// After closing, getNext always returns null.
		iterator = null;
	}

	public Map<String, Object> getNext(){
		if (iterator != null && iterator.hasNext()) {
			return iterator.next();
		}

		return null;
	}

	/**
	 * Creates the iterator from list of data.
	 * Code loops over the values of each column and creates List of Map, one Map per row.
	 * Then get Iterator for this List of Map.
	 */
	public void updateIterator(){
		List<Map<String,Object>> result = null;

		if (!this.columnNames.isEmpty() && this.results != null) {
			for (String columName : this.columnNames) {
				List<Object> values = this.results.get(columName);
				if (values != null) {
					// The first column found sets the row count; a longer later column would fail
					// on result.get(i), a shorter one leaves keys missing.
					if (result == null) {
						result = new ArrayList<Map<String,Object>>(values.size());
						for (int i=0; i < values.size(); i++) {
							result.add(new HashMap<String,Object>());
						}
					}
					int i=0;
					for (Object value : values) {
						result.get(i).put(columName, value);
						i++;
					}
				}
			}

		}
		// With no matching column, or null results, the iterator keeps its previous value (null on
		// first build), so getNext returns null.
		if (result != null) {
			iterator = result.iterator();
		}
	}
}
