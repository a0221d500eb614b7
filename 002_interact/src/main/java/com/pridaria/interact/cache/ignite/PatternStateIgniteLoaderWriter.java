/*
 * Supplies one shared pattern-state loader-writer for Ignite caches by handing the JDBC
 * pattern-state DAO to the database base class. getInstance builds it on first call, and the
 * constructor loads configuration, initializes the base class, then initializes the DAO with a
 * connection that it closes afterwards.
 */
package com.pridaria.interact.cache.ignite;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.cache.ConfigurationLoader;
import com.pridaria.interact.cache.ehcache.loaderwriter.CacheInvalidator;
import com.pridaria.interact.cache.loaderwriter.InteractDataAccessException;
import com.pridaria.interact.cache.loaderwriter.PatternStateDatabaseLoaderWriter;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.dao.jdbc.PatternStateDAOJdbcImpl;
import com.pridaria.interact.exceptions.DataAccessException;

import java.io.Serializable;
import java.sql.Connection;

/**
 * 
 * Ignite-specific loader writer class for interacting with the event pattern state table.
 * 
 * This class contains minimal code - just enough to connect resources to the
 * base abstract class.
 */
public class PatternStateIgniteLoaderWriter extends
		PatternStateDatabaseLoaderWriter implements Serializable {

	private static final long serialVersionUID = -7857061308687307249L;

	private static PatternStateIgniteLoaderWriter _instance;
	
	/**
	 * Synchronized so concurrent first calls build only one instance; a failed construction leaves
	 * _instance null, so the next call tries again.
	 */
	public static synchronized PatternStateIgniteLoaderWriter getInstance() throws SystemException {
		if(_instance == null)
			_instance = new PatternStateIgniteLoaderWriter();
		
		return _instance;
	}
	
	private PatternStateIgniteLoaderWriter() throws SystemException {
		super(PatternStateDAOJdbcImpl.getInstance());
		
		Connection connection = null;

		try {
			// Configuration is loaded, then the base class is initialized, and only then is a
			// connection taken for the DAO.
			ConfigurationLoader.initialize(false);
			super.initialize();
			connection = getConnection();
			PatternStateDAOJdbcImpl.getInstance().initialize(connection);

		} catch (InteractDataAccessException e) {
			// Data access failures during setup are rethrown as DataAccessException with the data
			// access error code.
			throw new DataAccessException(
					InteractErrorCode.DATA_ACCESS_ERROR,
					new String[] {
						"Error while initializing connection to event pattern state table"},
					e);
		} finally {
			// Runs in every case, so the connection is closed even when initialization fails.
			DataSourceUtil.closeConnection(connection, false);
		}
	}

	/**
	 * Any invalidator passed in is dropped, so none is kept on this writer.
	 */
	@Override
	public void setCacheInvalidator(CacheInvalidator cacheInvalidator) {
		// no-op
	}

}
