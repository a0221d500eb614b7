package com.pridaria.interact.session;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.datamodel.baseimpl.interact.DimensionTableInfo;
import com.pridaria.interact.flowchart.dataaccess.CachedRuntimeDBAccess;
import com.pridaria.interact.flowchart.dataaccess.TableContents;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.util.Set;

/**
 * Session data whose parameters and tables are addressed by hierarchical names.
 */
public interface IHierarchicalSessionData extends IInteractSessionData
{

	/**
	 * Dot character used as parameter name separator.
	 */
	public static final String HIERARCHY_DELIMITER = ".";
	/**
	 * Regular expression matching {@link #HIERARCHY_DELIMITER}.
	 */
	public static final String HIERARCHY_DELIMITER_REGEX = "\\" + HIERARCHY_DELIMITER;

	/**
	 * Returns the names of all loaded parameters
	 * 
	 * @return parameters collection
	 */
	Set<String> getHierarchicalParameterNames();
	
	/**
	 * Returns visitor's parameter
	 * 
	 * @param parameterName parameter identifier
	 * @return parameter value, null if does not exist
	 */
	Object getHierarchicalValue(final String parameterName);

	/**
	 * Return table content from visitor's table
	 * 
	 * @param tableName table identifier
	 * @return table , null if does not exist 
	 */
	TableContents getHierarchicalTableContents(final String tableName);

	/**
	 * Loads the profile table of the given audience
	 * 
	 * @param audienceID audience to load
	 * @param runtimeDBAccess database access used for loading
	 * @return value of table
	 * @throws SystemException if the data cannot be loaded
	 */
	TableContents loadProfileTable(final AudienceId audienceID, final CachedRuntimeDBAccess runtimeDBAccess) throws SystemException;

	/**
	 * Loads a dimension table for the given audience
	 * 
	 * @param dimTableInfo dimension table to load
	 * @param audienceID audience to load
	 * @param runtimeDBAccess database access used for loading
	 * @return dimension table result
	 * @throws SystemException if the data cannot be loaded
	 */
	TableContents loadDimensionTable(final DimensionTableInfo dimTableInfo, final AudienceId audienceID, final CachedRuntimeDBAccess runtimeDBAccess) throws SystemException;

}
