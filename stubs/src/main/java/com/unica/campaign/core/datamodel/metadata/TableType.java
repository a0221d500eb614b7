// Stand-in for the platform's kind of database object described by table metadata.
package com.unica.campaign.core.datamodel.metadata;

public enum TableType {
	TABLE, VIEW;

	/** The type of the given name, ignoring case; TABLE when unknown. */
	public static TableType getTableType(String name) {
		for (TableType t : values()) {
			if (t.name().equalsIgnoreCase(name)) {
				return t;
			}
		}
		return TABLE;
	}
}
