package com.pridaria.interact.dao;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.services.IConsumableMessageData;

import java.util.Collection;

/**
 * This interface provides data access services required to store the log data 
 * into the persistence store.
 *
 */
public interface ILoggingDAO{
	/**
	 * This method initialize data source configuration. 
	 * 
	 * @param dataSourceConfig data source configuration details
	 * @throws SystemException
	 */
	public abstract void initialize(DataSourceConfig dataSourceConfig) throws SystemException, DataAccessException;

	/**
	 * This method persists the all messagee data into the specified data source. 
	 * 
	 * @param dataSourceConfig data source configuration object
	 * @param consumableMessageDataCollection a collection of message data
	 * @throws DataAccessException
	 */
	public abstract void persistData(DataSourceConfig dataSourceConfig, 
			Collection<IConsumableMessageData> consumableMessageDataCollection) throws DataAccessException;
}
