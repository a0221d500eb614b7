package com.pridaria.interact.dao;

import com.unica.campaign.core.datamodel.metadata.Table;
import com.pridaria.interact.exceptions.DataAccessException;

import java.sql.Connection;

/**
 * Table metadata can be read from a configured data source or from a connection the caller already
 * owns.
 */
public interface MetadataDAO 
{
	/**
	 * Gets the column metadata
	 * @param dataSourceConfig
	 * @param tableName
	 * @param runtimeTable
	 * @return
	 * @throws DataAccessException
	 */
	public Table getTableColumnMetadata(DataSourceConfig dataSourceConfig, String tableName,String runtimeTable) throws DataAccessException;
	
	/**
	 * Gets the column metadata
	 * @param connection
	 * @param tableName
	 * @param runtimeTable
	 * @param register
	 * @return
	 * @throws DataAccessException
	 */
	public Table getTableColumnMetadata(Connection connection, String tableName, String runtimeTable, boolean register) throws DataAccessException;
}
