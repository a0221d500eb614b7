// Stand-in for the design-time product's table mapping model (not in this tree): a mapped table.
package com.pridaria.Campaign.datamodel.baseimpl.interact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A mapped table: its logical name (lower case), physical name, schema and alias, its columns keyed
 * by logical name, the dimension tables joined to it and, for a dimension table, the tables it is
 * joined from.
 */
public abstract class TableInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String logicalName;
	private final String physicalName;
	private String schemaName;
	private String aliasName;
	private final Map<String, ColumnInfo> columnInfoMap;
	private boolean isPreLoad = true;
	private boolean tableExistsInDB = true;
	private final Map<String, JoinInfo> dimensionJoinTableMap = new LinkedHashMap<String, JoinInfo>();
	protected final Map<String, JoinInfo> parentTableNameToJoinInfoMap = new LinkedHashMap<String, JoinInfo>();

	protected TableInfo(String logicalName, String physicalName, String schemaName, Map<String, ColumnInfo> columnInfoMap,
			String aliasName) {
		this.logicalName = logicalName;
		this.physicalName = physicalName;
		this.schemaName = schemaName;
		this.columnInfoMap = columnInfoMap == null ? new LinkedHashMap<String, ColumnInfo>() : columnInfoMap;
		setAliasName(aliasName);
	}

	/** True for the profile (base) table of an audience level, false for a dimension table. */
	public abstract boolean getIsBaseTable();

	public String getLogicalName() {
		return logicalName;
	}

	public String getPhysicalName() {
		return physicalName;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	/** The physical name, qualified by the schema when there is one. */
	public String getFullTableName() {
		return (schemaName == null || schemaName.trim().length() == 0) ? physicalName : schemaName + "." + physicalName;
	}

	public String getAliasName() {
		return aliasName;
	}

	/** Sets the alias used in SQL; the table's columns are selected through it. */
	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
		for (ColumnInfo column : columnInfoMap.values()) {
			column.setTableAliasName(aliasName);
		}
	}

	public Map<String, ColumnInfo> getColumnInfoMap() {
		return columnInfoMap;
	}

	/** The column with this logical name (as stored, in lower case), or null. */
	public ColumnInfo getColumnInfo(String logicalColumnName) {
		return columnInfoMap.get(logicalColumnName);
	}

	/** The columns in their mapped order. */
	public List<ColumnInfo> getColumnInfoList() {
		List<ColumnInfo> columns = new ArrayList<ColumnInfo>(columnInfoMap.values());
		Collections.sort(columns, new Comparator<ColumnInfo>() {
			@Override
			public int compare(ColumnInfo c1, ColumnInfo c2) {
				return c1.getOrder() < c2.getOrder() ? -1 : (c1.getOrder() == c2.getOrder() ? 0 : 1);
			}
		});
		return columns;
	}

	/** Whether the table is read when a session starts, rather than on first use. */
	public boolean getIsPreLoad() {
		return isPreLoad;
	}

	public void setIsPreLoad(boolean isPreLoad) {
		this.isPreLoad = isPreLoad;
	}

	public boolean doesTableExistInDB() {
		return tableExistsInDB;
	}

	public void setTableExistsInDB(boolean tableExistsInDB) {
		this.tableExistsInDB = tableExistsInDB;
	}

	/** Records a dimension table joined to this one. */
	public void addDimensionJoinTableMap(String dimensionTableName, JoinInfo joinInfo) {
		dimensionJoinTableMap.put(dimensionTableName, joinInfo);
	}

	/** Logical names of the dimension tables joined to this one. */
	public Set<String> getDimensionTableNames() {
		return dimensionJoinTableMap.keySet();
	}

	/** The joins from the tables this one hangs off, keyed by their logical names; empty for a base table. */
	public Map<String, JoinInfo> getParentTableNameToJoinInfoMap() {
		return parentTableNameToJoinInfoMap;
	}

	public List<String> getParentTableNameList() {
		return new ArrayList<String>(parentTableNameToJoinInfoMap.keySet());
	}

	@Override
	public String toString() {
		return logicalName + "=" + getFullTableName() + " " + columnInfoMap.values()
				+ (dimensionJoinTableMap.isEmpty() ? "" : " dimensions " + dimensionJoinTableMap.values())
				+ (parentTableNameToJoinInfoMap.isEmpty() ? "" : " parents " + parentTableNameToJoinInfoMap.values());
	}
}
