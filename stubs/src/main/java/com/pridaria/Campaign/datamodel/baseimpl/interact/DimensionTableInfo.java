// Stand-in for the design-time product's table mapping model (not in this tree): a dimension table joined to another mapped table.
package com.pridaria.Campaign.datamodel.baseimpl.interact;

import java.util.Map;

/** A dimension table, reached through a join from its parent table. */
public class DimensionTableInfo extends TableInfo {

	private static final long serialVersionUID = 1L;

	public DimensionTableInfo(String logicalName, String physicalName, String schemaName, Map<String, ColumnInfo> columnInfoMap,
			String aliasName) {
		super(logicalName, physicalName, schemaName, columnInfoMap, aliasName);
	}

	@Override
	public boolean getIsBaseTable() {
		return false;
	}

	/** Records the table this one is joined from. */
	public void addParentTableMap(String parentTableName, JoinInfo joinInfo) {
		parentTableNameToJoinInfoMap.put(parentTableName, joinInfo);
	}
}
