/*
 * Abstract holder for one table's loaded data, carrying its table mapping, flags for whether the
 * data was preloaded and whether loading failed, and the contents of its dimension tables keyed by
 * lower-cased name. Subclasses choose how column data is stored and answer containsValue and
 * getColumnValue.
 */
package com.pridaria.interact.flowchart.dataaccess;

import com.pridaria.Campaign.datamodel.baseimpl.interact.TableInfo;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class TableContents implements Serializable {
	private static final long serialVersionUID = 610216093699649693L;

	/**
	 * The associated table info
	 */
	protected TableInfo tableInfo;

	/**
	 * Indicates whether the data of this structure has been preloaded.
	 */
	protected boolean isPreLoaded;
	/**
	 * Indicates whether an error occurred while loading the data.
	 */
	protected boolean errorDuringLoading;

	/**
	 * Dimension tables of base table mapped with lower case table name
	 */
	protected Map<String, DimensionTableContents> dimensionTableValuesMap = new Hashtable<String, DimensionTableContents>();

	public void setTableInfo(TableInfo tableInfo) {
		this.tableInfo = tableInfo;
	}

	public TableInfo getTableInfo() {
		return this.tableInfo;
	}
	public void setPreLoaded(boolean isPreLoaded) {
		this.isPreLoaded = isPreLoaded;
	}

	public boolean isPreLoaded() {
		return this.isPreLoaded;
	}

	public void setErrorDuringLoading(boolean errorDuringLoading){
		this.errorDuringLoading = errorDuringLoading;
	}

	public boolean isErrorDuringLoading(){
		return this.errorDuringLoading;
	}

	/**
	 * Returns the map's live key set, so names are lower-cased and later additions show up in it.
	 */
	public Set<String> getDimensionTableNames() {
		return dimensionTableValuesMap.keySet();
	}

	/**
	 * Both put and get lower-case the name, so lookups ignore case; a null name throws
	 * NullPointerException and an unknown name returns null.
	 */
	public DimensionTableContents getDimensionTableValues(String dimensionTableName) {
		return dimensionTableValuesMap.get(dimensionTableName.toLowerCase());
	}

	public void setDimensionTableContents(String dimensionTableName, DimensionTableContents dimensionTableContents) {
		dimensionTableValuesMap.put(dimensionTableName.toLowerCase(), dimensionTableContents);
	}

	/**
	 * Reports whether any data is stored: the base subclass checks for named columns, the
	 * dimension subclass for join keys.
	 */
	public abstract boolean containsValue();
	public abstract List<Object> getColumnValue(String columnName);
}
