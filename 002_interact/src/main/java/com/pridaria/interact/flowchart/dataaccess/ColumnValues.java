package com.pridaria.interact.flowchart.dataaccess;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class holds column values.
 */
public class ColumnValues implements Serializable {
	private static final long serialVersionUID = 7665211201411226442L;
	/**
	 * Case preserved copy of the column names.
	 */
	private Set<String> _casePreservedParameterNames = new HashSet<String>();
	/**
	 * Values per column, keyed by the lower case column name.
	 */
	private Map<String, List<Object>> columnValueMap = new Hashtable<String, List<Object>>();

	/**
	 * Initializes a empty list for the specified
	 * column name.
	 * <p>
	 * If column already has data then nothing happens.
	 *
	 * @param columnName the column name
	 */
	public void initializeColumnData(String columnName) {
		String lowerCaseColName = (columnName == null) ? null : columnName.toLowerCase();
		if (!columnValueMap.containsKey(lowerCaseColName)) {
			// Unlike setColumnData, a null name is not guarded here, though the map put fails
			// anyway.
			this._casePreservedParameterNames.add(columnName);
			columnValueMap.put(lowerCaseColName, new LinkedList<Object>());
		}
	}

	/**
	 * Appends data to the values of the column.
	 * <p>
	 * A List value is appended element by element.
	 *
	 * @param columnName the column name
	 * @param columnValue the column value
	 */
	public void addColumnData(String columnName, Object columnValue) {
		String lowerCaseColName = (columnName == null) ? null : columnName.toLowerCase();
		if (!columnValueMap.containsKey(lowerCaseColName)) {
			this._casePreservedParameterNames.add(columnName);
			columnValueMap.put(lowerCaseColName, new LinkedList<Object>());
		}
		List<Object> valuesForColumn = columnValueMap.get(lowerCaseColName);
		if (columnValue instanceof List) {
			// A List argument is flattened, so a List cannot be stored as a single value.
			valuesForColumn.addAll((List<Object>)columnValue);
		} else {
			valuesForColumn.add(columnValue);
		}
	}

	/**
	 * Replaces the values of the column with the given data.
	 * <p>
	 * A List value is stored element by element.
	 *
	 * @param columnName the column name
	 * @param columnValue the column value
	 */
	public void setColumnData(String columnName, Object columnValue) {
		String lowerCaseColName = (columnName == null) ? null : columnName.toLowerCase();
		List<Object> valuesForColumn =new LinkedList<Object>();
		if (columnValue instanceof List) {
			valuesForColumn.addAll((List<Object>)columnValue);
		} else {
			valuesForColumn.add(columnValue);
		}
		if (!columnValueMap.containsKey(lowerCaseColName)) {
			// lowerCaseColName can be null only if we get a null columnName
			// So it's ok to check that we should not add null to _casePreservedParameterNames
			if (columnName != null) {
				this._casePreservedParameterNames.add(columnName);
			}
		}

		columnValueMap.put(lowerCaseColName, valuesForColumn);
	}

	/**
	 * This method returns set of column names.
	 * <p>
	 * This is used to parse the data accessible for this column
	 *
	 * @return Set
	 */
	public Set<String> getColumns(){
		// Read-only view; it reflects later additions.
		return Collections.unmodifiableSet(this._casePreservedParameterNames);
	}

	/**
	 * This method returns list of values against column
	 * name.
	 *
	 * @param columnName the column name
	 * @return List
	 */
	public List<Object> getColumnData(String columnName) {
		String lowerCaseColName = (columnName == null) ? null : columnName.toLowerCase();
		return columnValueMap.get(lowerCaseColName);
	}

	public Map<String, List<Object>> getColumnValuesMap() {
		// The live map is returned, so callers can change the stored values.
		return columnValueMap;
	}
}
