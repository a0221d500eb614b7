/*
 * Sets up the event pattern state loader/writer for EHCache, backed by the JDBC pattern state DAO
 * singleton. The constructor initializes configuration first, then the superclass, then the DAO
 * using a borrowed connection. That connection is closed afterwards whether or not setup succeeds.
 */
package com.pridaria.interact.cache.ehcache.loaderwriter;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.cache.ConfigurationLoader;
import com.pridaria.interact.cache.loaderwriter.InteractDataAccessException;
import com.pridaria.interact.cache.loaderwriter.PatternStateDatabaseLoaderWriter;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.dao.jdbc.PatternStateDAOJdbcImpl;
import com.pridaria.interact.exceptions.DataAccessException;

import java.sql.Connection;

/**
 * Cache loader specific to the Event Pattern State cache
 */
public class PatternStateEHCacheLoaderWriter extends PatternStateDatabaseLoaderWriter {
	// Name of the setting for the period for which the loader can block
	public static final String cacheLoaderTimeoutMillis = "cacheLoaderTimeoutMillis";

	public PatternStateEHCacheLoaderWriter() throws SystemException {
		super(PatternStateDAOJdbcImpl.getInstance());

		Connection connection = null;
		try {
			ConfigurationLoader.initialize(false);
			super.initialize();
			connection = getConnection();
			PatternStateDAOJdbcImpl.getInstance().initialize(connection);
		} catch (InteractDataAccessException e) {
			// Data access failures are rethrown as DataAccessException with the data access error
			// code; other exceptions pass through unchanged.
			throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR,
					new String[] { "Error while initializing connection to event pattern state table" }, e);
		} finally {
			// Runs on both success and failure; the connection is still null if a step before
			// getConnection threw.
			DataSourceUtil.closeConnection(connection, false);
		}
	}
	
	@Override
	public void setCacheInvalidator(CacheInvalidator invalidator) {
		// invalidation is not used for this cache
	}
}
