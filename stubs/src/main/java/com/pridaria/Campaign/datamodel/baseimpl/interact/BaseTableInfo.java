// Stand-in for the design-time product's table mapping model (not in this tree): the profile (base) table of an audience level.
package com.pridaria.Campaign.datamodel.baseimpl.interact;

import java.util.LinkedHashMap;
import java.util.Map;

/** A base (profile) table: keyed by the audience ID, whose fields map to its logical columns. */
public class BaseTableInfo extends TableInfo {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> audienceIDToLogicalFieldMap = new LinkedHashMap<String, String>();

	public BaseTableInfo(String logicalName, String physicalName, String schemaName, Map<String, ColumnInfo> columnInfoMap,
			String aliasName) {
		super(logicalName, physicalName, schemaName, columnInfoMap, aliasName);
	}

	@Override
	public boolean getIsBaseTable() {
		return true;
	}

	/** Maps an audience ID field to the logical column holding it. */
	public void addAudienceIDToLogicalFieldMap(String audienceIdField, String logicalField) {
		audienceIDToLogicalFieldMap.put(audienceIdField, logicalField);
	}

	public Map<String, String> getAudienceIDToLogicalFieldMap() {
		return audienceIDToLogicalFieldMap;
	}
}
