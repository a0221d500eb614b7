package com.pridaria.interact.dao.jdbc;

import com.unica.campaign.core.datamodel.metadata.Column;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to hold and cache metadata info needed for the Interact datasources and for logging and history tables.
 * 
 */
public class TableInfo {

    private String tableName;
    private String subTableName;
    private Set<com.pridaria.interact.dao.jdbc.ColumnInfo> audienceIDCols;
    private String audienceIDColNames;
    private int audienceIDColsSize;
    private Set<com.pridaria.interact.dao.jdbc.ColumnInfo> userDefinedCols;
    private String userDefinedColNames;
    private int userDefinedColsSize;
    private boolean audienceIDColsChecked;
    /** all of the IDs plus the user defined column names (used when assigning attribute values) */
    private Map<String, Column> columnMap;
    /** subtable column name, subtable column info */
    private Map<String, Column> subTableColumnMap;

    /**
     * Audience id columns start empty and are moved out of userDefinedCols by
     * checkAudienceIDColsVsUserDefCols; the -1 sizes and null names mark values not computed yet.
     */
    public TableInfo(String tableName, String subTableName, Set<com.pridaria.interact.dao.jdbc.ColumnInfo> userDefinedCols, Map<String, Column> columnMap, Map<String, Column> subTableColumnMap) {
        super();
        this.tableName = tableName;
        this.subTableName = subTableName;
        this.userDefinedCols = userDefinedCols;
        this.userDefinedColNames = null;
        this.userDefinedColsSize = -1;
        // A LinkedHashSet keeps insertion order, so getAudienceIDColNames lists columns in the
        // same order addAudienceID binds them.
        this.audienceIDCols = new LinkedHashSet<com.pridaria.interact.dao.jdbc.ColumnInfo>();
        this.audienceIDColNames = null;
        this.audienceIDColsSize = -1;
        this.audienceIDColsChecked = false;
        this.columnMap = columnMap;
        this.subTableColumnMap = subTableColumnMap;
    }

    /**
     * @return the tableName
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * @return the subTableName
     */
    public String getSubTableName() {
        return subTableName;
    }

    /**
     * @return the audienceIDCols
     */
    public Set<com.pridaria.interact.dao.jdbc.ColumnInfo> getAudienceIDCols() {
        return audienceIDCols;
    }

    /**
     * @return string of comma separated audience ID column names
     */
    public synchronized String getAudienceIDColNames() {
        // Built once and cached, so it must be called only after checkAudienceIDColsVsUserDefCols;
        // columns moved later would be missing from the cached string.
        if (audienceIDColNames == null) {
            audienceIDColNames = "";
            for (ColumnInfo colInfo : audienceIDCols) {
                // Each name is prefixed with ", ", for example ", CustID, HHID", which lets the
                // string follow a column list directly; with no id columns it is empty.
                audienceIDColNames += ", " + colInfo.getColumnName();
            }
        }
        return audienceIDColNames;
    }

    /**
     * @return the audienceIDColsSize
     */
    public synchronized int getAudienceIDColsSize() {
        // Also cached on first call, so it has the same ordering rule as getAudienceIDColNames.
        if (audienceIDColsSize == -1) {
            audienceIDColsSize = audienceIDCols.size();
        }
        return audienceIDColsSize;
    }

    /**
     * @return the userDefinedCols
     */
    public Set<com.pridaria.interact.dao.jdbc.ColumnInfo> getUserDefinedCols() {
        // Returns the live set; checkAudienceIDColsVsUserDefCols removes entries from it.
        return userDefinedCols;
    }

    /**
     * Compares the audience ID columns to user defined columns and ensures that they are not concurrently used more
     * than once. The check is done only once.
     * 
     * @param audienceIDColNames
     *            the collection of audience ID column names
     */
    public synchronized void checkAudienceIDColsVsUserDefCols(Set<String> audienceIDColNames) {
        // Runs only once per instance, and later calls with different names change nothing.
        if (!audienceIDColsChecked) {
            for (String audIDColName : audienceIDColNames) {
                // Names are compared case-insensitively, so "CustID" matches a user column named
                // "custid".
                audIDColName = audIDColName.toLowerCase();
                for (ColumnInfo colInfo : userDefinedCols) {
                    if (colInfo.getColumnName().toLowerCase().equals(audIDColName)) {
                        // identified id column is also user column, move it from user column list to id column list
                        audienceIDCols.add(colInfo);
                        // Removing inside the inner for-each is allowed only because the break
                        // right after stops iteration at once.
                        userDefinedCols.remove(colInfo);
                        break;
                    }
                }
            }

            audienceIDColsChecked = true;
        }
    }
    
    /**
     * Returns hash of dbcolumnname -> column metadata
     */
    public Map<String, Column> getColumnMap() {
        return columnMap;
    }

    /**
     * Returns hash of dbcolumnname -> column metadata for subtable columns
     */
    public Map<String, Column> getSubTableColumnMap() {
        return subTableColumnMap;
    }
    
    @Override
    public String toString(){
    	StringBuilder result = new StringBuilder();
       result.append("TableInfo: {");
       result.append("tableName: ");
       result.append(tableName);
       result.append(", subTableName: ");
       result.append(subTableName);
       result.append(", audienceIDColNames: ");
       // Shows the cached values, which stay null or -1 until their getters first run.
       result.append(audienceIDColNames);
       result.append(", audienceIDColsSize: ");
       result.append(audienceIDColsSize);
       result.append(", audienceIDColsChecked: ");
       result.append(audienceIDColsChecked);
       result.append(", audienceIDCols: ");
       
       result.append("{");
       boolean first = true;
       for(ColumnInfo colInfo : audienceIDCols){
    	   if(!first)
    		   result.append(",");
    	   first = false;
    	   result.append(colInfo);
       }
       result.append("}");
       
       result.append(", userDefinedColNames: ");
       result.append(userDefinedColNames);
       result.append(", userDefinedColsSize: ");
       result.append(userDefinedColsSize);
       result.append(", userDefinedCols: ");
       result.append("{");
       first = true;
       for(ColumnInfo colInfo : userDefinedCols){
    	   if(!first)
    		   result.append(",");
    	   first = false;
    	   result.append(colInfo);
       }
       result.append("}");
       result.append("}");
       
       return result.toString();
    }
}
