package com.pridaria.interact.flowchart.dataaccess;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DimensionTableContents extends TableContents {
	private static final long serialVersionUID = 4354168649320582134L;

	/**
	 * Dimension table data. The key in the Map is a JoinKey.
	 * The value in the Map is ColumnValues, which holds the column values for one JoinKey.
	 */
	private Map<JoinKey, ColumnValues> tableData = new Hashtable<JoinKey, ColumnValues>();

	@Override
	public boolean containsValue() {
		return (this.tableData != null) && (this.tableData.size() > 0);
	}

	/**
	 * Adds data to given column name for the given join key.
	 *
	 * @param joinKey the join key
	 * @param columnName the column name where list of values added.
	 * @param columnValue the column value
	 */
	public void addRowData(JoinKey joinKey, String columnName, Object columnValue) {
		// A JoinKey with no entry gets a fresh ColumnValues before the value is appended.
		if (!this.tableData.containsKey(joinKey)) {
			this.tableData.put(joinKey, new ColumnValues());
		}
		ColumnValues columnValues = this.tableData.get(joinKey);
		columnValues.addColumnData(columnName, columnValue);
	}

	/**
	 * Adds data to given column name for every join key already present.
	 * This should be used only when the value is the same irrespective of the JoinKey.
	 * Else, the other variant which takes columnName, columnValue and JoinKey
	 * should be used.
	 *
	 * @param columnName the column name where list of values added.
	 * @param columnValue the column value
	 */
	public void addRowData(String columnName, Object columnValue) {
		// Only join keys already present get the value; with no keys, nothing is added.
		for (JoinKey joinKey : this.tableData.keySet()) {
			addRowData(joinKey, columnName, columnValue);
		}
	}

	/**
	 * Adds the data of every column in the map for the given join key.
	 *
	 * @param joinKey the join key
	 * @param columnValueMap the column names mapped to their values
	 */
	public void setRowData(JoinKey joinKey, Map<String, Object> columnValueMap) {
		// Values are appended, not replaced, despite the method name.
		for (Map.Entry<String, Object> entry : columnValueMap.entrySet()) {
			addRowData(joinKey, entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Get the Set of JoinKey. This can be used to parse the data
	 * for a given JoinKey accessible for this column
	 *
	 * @return Set
	 */
	public Set<JoinKey> getJoinKeys(){
		// The live key set is returned; removing from it removes the row data.
		return this.tableData.keySet();
	}

	/**
	 * This method returns the column values for the joinKey.
	 *
	 * @param joinKey the joinKey
	 * @return ColumnValues
	 */
	public ColumnValues getRowData(JoinKey joinKey){
		return tableData.get(joinKey);
	}

	/**
	 * Get all column values across join key
	 * @param columnName
	 * @return
	 */
	@Override
	public List<Object> getColumnValue(String columnName) {
		// Values from all join keys are concatenated, in the Hashtable's iteration order, so order
		// does not follow insertion.
		List<Object> returnValue = new LinkedList<Object>();
		for (ColumnValues columnValues : tableData.values()) {
			List<Object> dimData = columnValues.getColumnData(columnName);
			if (dimData != null) {
				returnValue.addAll(dimData);
			}
		}
		return returnValue;
	}
}
