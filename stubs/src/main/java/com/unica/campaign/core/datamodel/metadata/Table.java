// Stand-in for the platform's database table metadata: a name, a schema and its columns.
package com.unica.campaign.core.datamodel.metadata;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Columns keep the order they were added in. getColumn ignores case; getColumnMap is keyed by
 * the upper-cased column name, as the callers' lookups are.
 */
public class Table implements Serializable {

	private static final long serialVersionUID = 1L;

	private String schemaName;
	private final String name;
	private final TableType tableType;
	private final Map<String, Column> columns = new LinkedHashMap<String, Column>();

	public Table(String name, TableType tableType) {
		this(null, name, tableType);
	}

	public Table(String schemaName, String name, TableType tableType) {
		this.schemaName = schemaName;
		this.name = name;
		this.tableType = tableType;
	}

	public String getName() {
		return name;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public TableType getTableType() {
		return tableType;
	}

	/** "schema.name", or the name alone when there is no schema. */
	public String getFullTableName() {
		return schemaName == null || schemaName.trim().length() == 0 ? name : schemaName + "." + name;
	}

	public void addColumn(Column column) {
		columns.put(column.getName().toUpperCase(Locale.ROOT), column);
	}

	public Column getColumn(String columnName) {
		return columnName == null ? null : columns.get(columnName.toUpperCase(Locale.ROOT));
	}

	public Collection<Column> getColumns() {
		return Collections.unmodifiableCollection(columns.values());
	}

	public Map<String, Column> getColumnMap() {
		return Collections.unmodifiableMap(columns);
	}

	/** The runtime's metadata reader records no primary keys, so a table has none. */
	public String[] getPrimaryKeyColumnNames() {
		return new String[0];
	}
}
