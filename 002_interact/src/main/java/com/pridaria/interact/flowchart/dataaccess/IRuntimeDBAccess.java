package com.pridaria.interact.flowchart.dataaccess;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableInfo;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.exceptions.FlowchartValidationException;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This interface defines an interface by which we can query the runtime for values of columns.
 * We support two types of optimizations:
 * <ul>
 * <li>
 *  Load data for a given user, using the same underlying DB connection.
 * <li>
 * 	Load data for a given user for only the requested columns. as against initializing a data structure with all
 *  columns data.
 * </ul>
 */
public interface IRuntimeDBAccess {
	/**
	 * @param columnName the name of the column to be checked
	 * @param tableNames the list of tables to be searched that may contain the column
	 * @return true only if the column exists in any of the tables
	 */
	public boolean isValidColumnName(String columnName, List<String> tableNames);

	/**
	 * Checks if given column is in the given table
	 *
	 * @param tableName
	 * @param columnName
	 * @return
	 */
	public boolean isColumnInTable(String tableName, String columnName);

	/**
	 * Returns a list of table names that are mapped to a physical table
	 */
	public List<String> getMappedTableNames();

	/**
	 * Returns the table mapping for the named logical table
	 */
	public TableInfo getMappedTable(String tableName);

	/**
	 * Get a table of values for the requested columns, loading data if the boolean is set.
	 *
	 * @param requestedColumns the names of the columns for which to get the values
	 * @param audienceId the owner of this row in the profile table
	 * @param sessionData the interact session data object that will be set if we loaded the audienceId, so that we can
	 *            make it available to the rule engine.
	 * @param tableNames the tables in which to search for the column
	 * @param loadAll whether all columns from the specified tables should be loaded
	 * @return a map of column names and values
	 * @throws DataAccessException
	 * @throws SystemException
	 */
	public Map<String, List<Object>> getColumnValues(Set<String> requestedColumns, IAudienceID audienceId, IInteractSessionData sessionData, List<String> tableNames, boolean loadAll) throws DataAccessException, FlowchartValidationException, SystemException;
}
