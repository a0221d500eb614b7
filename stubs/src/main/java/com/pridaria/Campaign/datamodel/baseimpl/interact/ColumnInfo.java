// Stand-in for the design-time product's table mapping model (not in this tree): one mapped column.
package com.pridaria.Campaign.datamodel.baseimpl.interact;

import java.io.Serializable;

/**
 * A column of a mapped table: its logical (lower-case) and physical names, its type (1 string,
 * 2 number, 3 date, -1 unknown), its position, and the alias of the table it is read from.
 */
public class ColumnInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String logicalColumnName;
	private final String physicalColumnName;
	private final int columnType;
	private int order;
	private String tableAliasName;
	private Object defaultValue;
	private boolean columnExistInDB = true;

	public ColumnInfo(String logicalColumnName, String physicalColumnName, int columnType, int order) {
		this.logicalColumnName = logicalColumnName;
		this.physicalColumnName = physicalColumnName;
		this.columnType = columnType;
		this.order = order;
	}

	/** A column as selected through the table with the given alias. */
	public ColumnInfo(String logicalColumnName, String physicalColumnName, int columnType, String tableAliasName) {
		this.logicalColumnName = logicalColumnName;
		this.physicalColumnName = physicalColumnName;
		this.columnType = columnType;
		this.tableAliasName = tableAliasName;
	}

	public String getLogicalColumnName() {
		return logicalColumnName;
	}

	public String getPhysicalColumnName() {
		return physicalColumnName;
	}

	public int getColumnType() {
		return columnType;
	}

	public int getOrder() {
		return order;
	}

	public String getTableAliasName() {
		return tableAliasName;
	}

	void setTableAliasName(String tableAliasName) {
		this.tableAliasName = tableAliasName;
	}

	/** The value used for this column when the column is missing from the database. */
	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean doesColumnExistInDB() {
		return columnExistInDB;
	}

	public void setColumnExistInDB(boolean columnExistInDB) {
		this.columnExistInDB = columnExistInDB;
	}

	@Override
	public String toString() {
		return logicalColumnName + "=" + physicalColumnName + "(" + columnType + ")";
	}
}
