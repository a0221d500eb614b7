package com.pridaria.interact.dao;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.dao.jdbc.TableInfo;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.services.IConsumableMessageData;
import com.pridaria.interact.services.LoaderCommand;

import java.util.List;

/**
 * This interface provides data access services to load bulk data into a relational database such as Oracle
 * and DB2.
 * 
 * 
 */
public interface ILoaderDAO {
	/**
	 * This method loads the data to the specified tables
	 * 
	 * @param dataSourceConfig data source configuration object
	 * @param tableName
	 * @param commandList
	 * @param dataFilePath
	 * @throws DataAccessException
	 */
	public abstract void loadData(DataSourceConfig dataSourceConfig, final String tableName, final List<LoaderCommand> commandList,
			final String dataFilePath) throws DataAccessException;
	
    
    /**
     * 
     * @param dataSourceConfig
     * @param consumableMessageData
     * @return
     */
    public abstract TableInfo getTableInfo(DataSourceConfig dataSourceConfig, 
            IConsumableMessageData consumableMessageData);
	
	/**
	 * This method returns the next primary key ID for the given entity type
	 * 
	 * @param dataSourceConfig data source configuration object
	 * @param entType entity type ID
	 * @throws SystemException
	 */
	public abstract long getNextPKID(DataSourceConfig dataSourceConfig, int entType) throws SystemException;

}
