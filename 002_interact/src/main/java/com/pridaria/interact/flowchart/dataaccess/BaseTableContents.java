/*
 * Stores a base table's data column by column in a ColumnValues, where column names keep their
 * case for listing but lookups ignore case because ColumnValues lower-cases its keys. Callers fill
 * it with addRowData or setRowData and read it with getColumnValue, and createShallowCopy derives
 * a column-filtered copy that shares the table metadata.
 */
package com.pridaria.interact.flowchart.dataaccess;

import com.pridaria.interact.runtime.QueryUtil;

import java.util.List;
import java.util.Set;

public class BaseTableContents extends TableContents {
	private static final long serialVersionUID = -5580828762745495849L;

	/**
	 * Table data, held per column.
	 */
	protected ColumnValues columnValues = new ColumnValues();

	@Override
	public boolean containsValue() {
		// Only named columns count, so a column stored under a null name leaves this false.
		return (this.columnValues != null) && (this.columnValues.getColumns().size() > 0);
	}

	public Set<String> getColumnNames() {
		return columnValues.getColumns();
	}

	@Override
	public List<Object> getColumnValue(String columnName) {
		return columnValues.getColumnData(columnName);
	}

	/**
	 * Appends, creating the column if absent; a List value adds each element, so adding [a, b] and
	 * then c gives [a, b, c].
	 */
	public void addRowData(String columnName, Object columnValue) {
		columnValues.addColumnData(columnName, columnValue);
	}

	/**
	 * Replaces the whole column with a fresh list holding the given value, or the elements of a
	 * given List.
	 */
	public void setRowData(String columnName, Object columnValue) {
		columnValues.setColumnData(columnName, columnValue);
	}

	public BaseTableContents createShallowCopy(Set<String> columnsToCopy) {
		BaseTableContents newCopy = new BaseTableContents();
		newCopy.tableInfo = this.tableInfo;
		newCopy.errorDuringLoading = this.errorDuringLoading;
		newCopy.isPreLoaded = this.isPreLoaded;
		// The dimension map object itself is shared, so dimension tables added to either copy
		// appear in both.
		newCopy.dimensionTableValuesMap = this.dimensionTableValuesMap;
		newCopy.columnValues = new ColumnValues();
		for (String columnName : columnValues.getColumns()) {
			// A null filter copies every column; otherwise the filter must hold names in the form
			// QueryUtil.caseInsensitive returns. Each copied column gets its own list of the same
			// element objects.
			if ((columnsToCopy == null) || columnsToCopy.contains(QueryUtil.caseInsensitive(columnName))) {
				newCopy.columnValues.setColumnData(columnName, columnValues.getColumnData(columnName));
			}
		}
		return newCopy;
	}

	/**
	 * Returns true if data for at least one column has been stored.
	 */
	public boolean isAnyRecordFound() {
		if (this.columnValues.getColumns().size() == 0) {
			return false;
		}
		return true;
	}
}
