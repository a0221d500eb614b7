package com.pridaria.interact.flowchart.dataaccess;

import com.pridaria.interact.exceptions.DataAccessException;

import java.util.Map;

/**
 * This interface is implemented by methods that iterates of
 * resultset for a particular column provided by concrete implementation
 * of IFlowchartDBAccess interface.
 */
public interface IRowIterator {

	/**
	 * Closes the iterator. The iterator should release all
	 * its resources.
	 */
	void closeIterator();

	/**
	 * This method returns the Map containing combination of
	 * fieldName/fieldValue pairs from ResultSet against column
	 * name passed. Result will be accessed bases on fieldName
	 * provided in columnName argument.
	 *
	 * @return Map
	 * @exception DataAccessException
	 */
	Map<String, Object> getNext() throws DataAccessException;
}
