// Stand-in for the design-time product's table mapping model (not in this tree): the profile tables of one audience level.
package com.pridaria.Campaign.datamodel.baseimpl.interact;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The tables mapped for an audience level: one profile (base) table and the dimension tables joined to it. */
public class TableMappingInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String audienceLevelName;
	private String profileTableName;
	private final Map<String, TableInfo> tables = new LinkedHashMap<String, TableInfo>();

	public TableMappingInfo(String audienceLevelName) {
		this.audienceLevelName = audienceLevelName;
	}

	public String getAudienceLevelName() {
		return audienceLevelName;
	}

	/** Adds a table under its logical name; a base table becomes the profile table. */
	public void addTableInfo(TableInfo tableInfo) {
		tables.put(tableInfo.getLogicalName(), tableInfo);
		if (tableInfo.getIsBaseTable()) {
			profileTableName = tableInfo.getLogicalName();
		}
	}

	public String getProfileTableName() {
		return profileTableName;
	}

	public TableInfo getProfileTableInfo() {
		return profileTableName == null ? null : tables.get(profileTableName);
	}

	/** The table with this logical name, or null. */
	public TableInfo getTableInfo(String logicalName) {
		return logicalName == null ? null : tables.get(logicalName.toLowerCase());
	}

	public Collection<TableInfo> getTableInfoList() {
		return tables.values();
	}

	public Set<String> getTableNames() {
		return tables.keySet();
	}

	@Override
	public String toString() {
		return "TableMapping[" + audienceLevelName + ", profile=" + profileTableName + ", tables=" + tables.values() + "]";
	}
}
