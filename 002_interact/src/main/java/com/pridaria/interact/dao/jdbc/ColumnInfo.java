package com.pridaria.interact.dao.jdbc;

/**
 * Name and JDBC type ({@link java.sql.Types}) of a column of a history or logging table.
 */
public class ColumnInfo {

	/**
	 * Written by toString as name(type), e.g. "ID(4)" for an INTEGER column.
	 */
	private final String columnName;
	private final int columnType;

	public ColumnInfo(String columnName, int columnType) {
		this.columnName = columnName;
		this.columnType = columnType;
	}

	public String getColumnName() {
		return columnName;
	}

	/**
	 * @return the column's type as a {@link java.sql.Types} constant
	 */
	public int getColumnType() {
		return columnType;
	}

	@Override
	public String toString() {
		return columnName + "(" + columnType + ")";
	}
}
