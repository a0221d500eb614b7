/*
 * Holds one session's profile row together with the dimension tables loaded beneath it, and
 * answers lookups by flat column name or by dotted path. The contents form a tree: dimension table
 * contents hang under their parent's contents, and a path such as "customer.accounts.balance"
 * walks that tree table by table before reading its last part as a column. Loading swaps in new
 * contents but carries over columns set earlier and child tables already loaded. Most public read
 * and write methods synchronize on this object, because they share the one contents field.
 */
package com.pridaria.interact.session;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.datamodel.baseimpl.interact.BaseTableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.ColumnInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.DimensionTableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.JoinInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableMappingInfo;
import com.pridaria.interact.flowchart.dataaccess.BaseTableContents;
import com.pridaria.interact.flowchart.dataaccess.CachedRuntimeDBAccess;
import com.pridaria.interact.flowchart.dataaccess.DimensionTableContents;
import com.pridaria.interact.flowchart.dataaccess.TableContents;
import com.pridaria.interact.treatment.optimization.InteractDataType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SessionDataMap implements Serializable, IHierarchicalSessionData
{
    public static final long serialVersionUID = 1;
    /**
     * Starts empty so that values set before any load are kept; setProfileTableContents later
     * copies them onto the loaded contents.
     */
    private BaseTableContents _profileTableContents = new BaseTableContents();
    private String _audienceLevel;
    /**
     * Must be set before getHierarchicalParameterNames runs, because that method dereferences it;
     * copies made by createCopyWithSpecificColumns do not receive it.
     */
    private TableMappingInfo _tableMappingInfo;
    
	public synchronized Set<String> getParameterNames()
	{
		// Returns a new set, so callers can iterate over it without holding this object's lock.
		return new HashSet<String>(_profileTableContents.getColumnNames());
	}

    public synchronized Set<String> getHierarchicalParameterNames()
    {
        String profileTable = _tableMappingInfo.getProfileTableName();
        return getHierarchicalParameterNames(profileTable, "");
    }

    /**
     * Walks the mapping depth-first, listing a table's own columns before each child table's names
     * with the accumulated prefix. For a profile table Cust with column age and a child Acct with
     * column bal, the result is Cust.age then Cust.Acct.bal, in that order because the set keeps
     * insertion order.
     */
    private Set<String> getHierarchicalParameterNames(String tableName, String parentPrefix)
    {
        Set<String> parameterNames = new LinkedHashSet<String>();
        TableInfo tableInfo = _tableMappingInfo.getTableInfo(tableName);
        String thisTablesPrefix = parentPrefix + tableName + ".";
        for (String columnName : tableInfo.getColumnInfoMap().keySet())
            parameterNames.add(thisTablesPrefix + columnName);
    	for (String childTable : tableInfo.getDimensionTableNames())
    	    parameterNames.addAll(getHierarchicalParameterNames(childTable, thisTablesPrefix));
        return parameterNames;
    }
    
	public synchronized Object getValue(String parameterName)
	{
        if(parameterName == null) {
            return null;
        }
        Object retVal;
		// A flat hit holding exactly one value is returned unwrapped, and any other non-null list,
		// including an empty one, is returned as is; only a missing column falls through to the
		// path lookup.
		List<Object> value = _profileTableContents.getColumnValue(parameterName);
        if (value != null && value.size() == 1) {
            retVal = value.get(0);
            return retVal;
        } else {
            retVal = value;
        }

        return retVal != null ? retVal : getHierarchicalValue(parameterName);
	}
    public synchronized List<Object> getHierarchicalValue(String parameterName)
    {
        // With isColumn true, the last path part is left out of the walk and read as the column
        // name instead.
        TableContents tableContents = getHierarchicalTableContents(parameterName, true);
        List<Object> returnValue = null;
        if (tableContents != null)
        {
            String columnName = getColumnName(parameterName);
            returnValue = tableContents.getColumnValue(columnName);
        }
        return returnValue;
    }

    public synchronized TableContents getHierarchicalTableContents(String tableName)
    {
        return getHierarchicalTableContents(tableName, false);
    }

    private JoinInfo getParentJoinInfo(TableInfo tableInfo)
    {
        JoinInfo joinInfo = null;
        if (tableInfo instanceof DimensionTableInfo)
            joinInfo = ((DimensionTableInfo)tableInfo).getParentTableNameToJoinInfoMap().values().iterator().next();
        return joinInfo;
    }
    
    public synchronized TableContents loadProfileTable(AudienceId audienceId, CachedRuntimeDBAccess runtimeDBAccess) throws SystemException
    {
        if (!_profileTableContents.isPreLoaded()) // only load when the contents were not preloaded
        {
            // The old contents are kept so that dimension tables loaded earlier can be reattached
            // to the new contents after the swap.
            BaseTableContents oldContents = _profileTableContents;
            BaseTableContents tableContents = runtimeDBAccess.loadProfileTable((BaseTableInfo) _profileTableContents.getTableInfo(), audienceId);
            setProfileTableContents(tableContents);
            if (oldContents.getDimensionTableNames() != null) {
                for (String childName : oldContents.getDimensionTableNames())
                    _profileTableContents.setDimensionTableContents(childName, oldContents.getDimensionTableValues(childName));
            }
        }
        return _profileTableContents;
    }

    public synchronized TableContents loadDimensionTable(DimensionTableInfo tableInfo, AudienceId audienceId, CachedRuntimeDBAccess runtimeDBAccess) throws SystemException
    {
        // The path is the parent name plus this table's logical name, so earlier contents are
        // found only when the parent is the profile table or one of its direct dimension tables;
        // otherwise the lookup gives null and nothing is carried over.
        String parentTable = getParentJoinInfo(tableInfo).getJoinTableName();
        // Null if no earlier contents exist at this path.
        TableContents oldTableContents = getHierarchicalTableContents(parentTable + "." + tableInfo.getLogicalName());
        DimensionTableContents tableContents = runtimeDBAccess.loadDimensionTable(tableInfo, audienceId);
        
        // Preserve any dimension table contents that have been previously loaded
        if (oldTableContents != null) {
            for (String childName : oldTableContents.getDimensionTableNames())
                tableContents.setDimensionTableContents(childName, oldTableContents.getDimensionTableValues(childName));
        }
        
        // Now set the (potentially) updated contents into the dimension of the parent.
        TableContents parentTableContents = getHierarchicalTableContents(parentTable);
        parentTableContents.setDimensionTableContents(tableInfo.getLogicalName(), tableContents);
        return tableContents;
    }
    
    private TableContents getHierarchicalTableContents(String logicalName, boolean isColumn)
    {
        // Child tables are looked up by the lowercased path part, while the profile table name is
        // compared ignoring case.
        logicalName = logicalName.toLowerCase();
        TableInfo profileTableInfo = _profileTableContents.getTableInfo();
        if (profileTableInfo == null) {
            return null;
        }
        String profileTableName = profileTableInfo.getLogicalName();
    	String[] components = logicalName.split("\\.");
        TableContents lastTableContents = _profileTableContents;
        // For "cust.acct.bal" read as a column, the parts are cust, acct and bal and length is 2:
        // cust is skipped when it matches the profile table's logical name, acct selects the
        // dimension contents, and bal is left for getColumnName.
        int length = isColumn ? components.length - 1 : components.length;
        for (int i = 0; i < length; i++)
        {
            // skip profileTable prefix if passed in parameterName has it.
            if (i == 0 && components[i].equalsIgnoreCase(profileTableName))
                continue;
            
            lastTableContents = lastTableContents.getDimensionTableValues(components[i]);
            // A missing level ends the walk with null, which callers treat as not found.
            if (lastTableContents == null)
                break;
        }
        return lastTableContents;
    }
    
    private String getColumnName(String parameterName)
    {
        int lastDotPosition = parameterName.lastIndexOf(".");
        // With no dot, lastIndexOf gives -1 and the whole name is used; the result is lowercased
        // like the path parts.
        return parameterName.substring(lastDotPosition + 1).toLowerCase();
    }
    
	public void setValue(String name, Object value)
	{
		// The lock is taken inside put rather than here.
		put(name, value);
	}
	
	public synchronized void put(String name, Object value)
	{
        _profileTableContents.setRowData(name, value);
	}
	
	public synchronized void addAll(Map<String,Object> map)
	{
		for (Map.Entry<String, Object> entry : map.entrySet())
			put(entry.getKey(), entry.getValue());
	}
    
    public synchronized void setProfileTableContents(BaseTableContents tableContents)
    {
        BaseTableContents oldContents = _profileTableContents;
        _profileTableContents = tableContents;
        // Now pump over any the existing parameters, if they were not already loaded from profile table (overwrite)
        for (String columnName : oldContents.getColumnNames())
        {
            // Columns from the new contents win; if the old contents hold age=30 and segment=A and
            // the loaded row has only age=31, the result holds age=31 and segment=A.
            if (!_profileTableContents.getColumnNames().contains(columnName)) {
                put(columnName, oldContents.getColumnValue(columnName));
            }
        }
    }
	
	public synchronized void setAudienceLevel(String audienceLevel)
	{
		_audienceLevel = audienceLevel;
	}
	
    public TableMappingInfo getTableMappingInfo()
    {
        return _tableMappingInfo;
    }
    
    public void setTableMappingInfo(TableMappingInfo mappingInfo)
    {
        _tableMappingInfo = mappingInfo;
    }
	
    public synchronized SessionDataMap createCopy() 
    {
    	return createCopyWithSpecificColumns(null);
    }
    
	public synchronized SessionDataMap createCopyWithSpecificColumns(Set<String> columnsToCopy) 
	{
		SessionDataMap newCopy = new SessionDataMap();
		
		// Writing the copy's fields under its own monitor means threads that later use its
		// synchronized methods see these values.
		synchronized (newCopy) 
		{
			// Only the contents and the audience level are copied; the copy's table mapping stays
			// null.
			newCopy._profileTableContents = _profileTableContents.createShallowCopy(columnsToCopy);
			newCopy._audienceLevel = _audienceLevel;
		}

		return newCopy;
	}
	
    @Override
    public InteractDataType getDataType(String parameterName)
    {
        TableContents tableContents = getHierarchicalTableContents(parameterName, true);
        // Unknown is returned when the path or the column cannot be resolved, or when the type
        // code is none of the four handled below.
        InteractDataType returnValue = InteractDataType.Unknown;
        if (tableContents != null)
        {
            String columnName = getColumnName(parameterName);
            ColumnInfo columnInfo = tableContents.getTableInfo().getColumnInfo(columnName);
            
            if (columnInfo != null) {
                int columnType = columnInfo.getColumnType();
                // column type codes: 1 = string, 2 and 4 = numeric, 3 = date
                switch(columnType) {
                case 2:
                case 4:
                    returnValue = InteractDataType.Double;
                    break;
                case 1:
                    returnValue = InteractDataType.String;
                    break;
                case 3:
                    returnValue = InteractDataType.Date;
                    break;
                default:
                }
            }
        }
        return returnValue;
    }
}
