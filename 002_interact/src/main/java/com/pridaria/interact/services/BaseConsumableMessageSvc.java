package com.pridaria.interact.services;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.ILoggingDAO;
import com.pridaria.interact.dao.jdbc.BaseHistDAOJdbcImpl;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.services.jmx.MsgTypeFileStats;
import com.pridaria.interact.services.jmx.MsgTypeStats;

import java.util.Collection;
import java.util.Set;

/**
 * Base implementation of any consumable message service.
 *
 */
public abstract class BaseConsumableMessageSvc implements IConsumableMessageSvc {

	/** For use by derived classes as well */
	protected InteractLogger logger;

	private ILoggingDataCache cache;

	/* class to keep a failover cache if the default one fails */
	private ILoggingDataCache failoverCache;

	private ILoggingDAO dao;

	protected MsgTypeStats _msgTypeStats = null;

	protected String externalLoaderWorkDirectory = null;

	public BaseConsumableMessageSvc() {
		logger = InteractLogger.getLogger(getClass());
	}

	@Override
	public void initialize(MsgTypeStats msgTypeStats) throws SystemException {
		// The work directory is per runtime instance. For example, base "work" and instance "rt1"
		// give "work", the separator, then "rt1".
		externalLoaderWorkDirectory = ConfigurationManager.getInstance().getServicesBean().getExternalLoaderWorkDirectory()
				+ FileSystemUtil.DEFAULT_FILE_SEPARATOR
				+ ConfigurationManager.getInstance().getServicesBean().getRuntimeInstanceName();
		_msgTypeStats = msgTypeStats;
		dao = getDAO();
		dao.initialize(getDataSourceConfig());
		// The main cache is required: an exception here fails initialization, unlike the failover
		// cache below.
		cache = getLoggingCache();

		try {
			failoverCache = getFailoverLoggingCache();
		} catch (SystemException e) {
			// the failover cache is only a backup mechanism, so a failure to initialize it is only logged;
			// the main cache instance is the one that matters.
			logger.info("Error initializing the failover cache - "
							+ "the data that fail to be persisted via the configured cache will be lost",
						logger.isDebugEnabled() ? e : null);
		}
	}

	/**
	 * Never throws. Any Throwable, including Errors, is logged and the message dropped.
	 */
	@Override
	public void consume(IConsumableMessage message) {
		try {
			IConsumableMessageData data = message.getMessageData();
			Collection<IConsumableMessageData> cachedData = null;

			if (data != null) {
				// we got data to cache and check via if we need to flush
				if (logger.isTraceEnabled()) {
					logger.trace("Consuming " + getMessageType() + ", data: " + data);
				}
				// With BaseDataCache this is non-null only once the threshold is reached. The
				// batch has already been swapped out of the cache, so this thread alone owns it.
				cachedData = cache.addMessageDataToCache(data, message.getMessageKey(), getMsgTypeStats());
			} else {
				// no data to process - simply flush all cached data (if any)
				cachedData = cache.getCachedMessageData(true);
				if (cachedData == null || cachedData.size() == 0) {
					if (logger.isTraceEnabled()) {
						logger.trace("No cached data for " + getMessageType());
					}
				} else if (logger.isTraceEnabled()) {
					logger.trace("Forced flush of cached data for " + getMessageType());
				}
			}

			// now that we're out of being inside any sync block of the cache whatsoever and
			// we (possibly) got cached data to flush to the DB, do it now in this thread
			// and relieve the caching services of doing so to reduce the contention created
			if (cachedData != null && cachedData.size() > 0) {
				flushCachedData(cachedData);
			}
		} catch (Throwable t) {
			// Reading the data again is guarded on its own so a failing getMessageData cannot
			// replace the original error in the log.
			IConsumableMessageData data = null;
			try {
				data = message.getMessageData();
			} catch (Throwable t1) {
			}
			logger.error("Caught exception in consuming " + getMessageType() + " message, data: " + data, t);
		}
	}

	/**
	 * Return the reference to the cache to be used when saving incoming messages for the specific messages.
	 *
	 * @return the {@link ILoggingDataCache} instance to use
	 *
	 * @throws SystemException if any error occurs creating the instance to use
	 */
	protected abstract ILoggingDataCache getLoggingCache() throws SystemException;

	/**
	 * Similar to {@link #getLoggingCache()}, but instantiates the failover cache to use (if any). Default implementation
	 * simply returns null (no failover cache)
	 *
	 * @return the failover logging data cache instance to use - default implementation returns null
	 *
	 * @throws SystemException if any error occurs while instantiating the failover cache instance
	 */
	protected ILoggingDataCache getFailoverLoggingCache() throws SystemException {
		return null;
	}

	/**
	 * Return the DAO instance to be used when persisting all consumed data
	 *
	 * @return the ILoggingDAO instance to use for persisting data
	 */
	protected abstract ILoggingDAO getDAO();

	/**
	 * Return the type of (incoming) message being consumed by this message service
	 *
	 * @return the type of the consumer message
	 */
	protected abstract String getMessageType();

	/**
	* Return the name of the consumable message service implementation (in main Interact service naming).
	*/
	protected abstract String getServiceName();

	/**
	 * Only JDBC history DAOs expose user-defined columns. Any other DAO makes this throw
	 * UnsupportedOperationException.
	 */
	public Set<String> getColumnNames(String audienceLevel) {
		if( dao instanceof BaseHistDAOJdbcImpl) {
			return ((BaseHistDAOJdbcImpl) dao).getUserDefinedColumeNames(audienceLevel);
		}
		throw new UnsupportedOperationException("getColumnNames() is not supported for service <" + this.getClass().getName() + ">");
	}
	
	/**
	 * Persist the provided cached data persistence collection for the given message type
	 *
	 * @param cachedData
	 */
	private void flushCachedData(Collection<IConsumableMessageData> cachedData) {
		if (logger.isDebugEnabled()) {
			logger.debug("Found " + cachedData.size() + " entries in cached data for " + getMessageType());
		}
		// Here the stats object must be a MsgTypeFileStats, or the cast throws. Errors on this
		// path reach consume and are only logged there, with no failover.
		if (cache.useExternalLoader()) {
			// call external loader to import the cached data file into DB
			long start = System.currentTimeMillis();
			MsgTypeFileStats fileStats = (MsgTypeFileStats) getMsgTypeStats();
			getLoaderService().addData(cachedData, getMessageType());
			fileStats.flush();
			fileStats.updateExecTimeOfFlushCacheFiles(System.currentTimeMillis() - start);
		} else {
			// default JDBC persistence mode
			try {
				long start = System.currentTimeMillis();
				// Stats are updated only after a successful write.
				dao.persistData(getDataSourceConfig(), cachedData);
				getMsgTypeStats().flush();
				getMsgTypeStats().updateDBStats(System.currentTimeMillis() - start, cachedData.size());
			} catch (Exception e) {
				if (failoverCache != null) {
					logger.warn("Caught exception when trying to write " + getMessageType() + " data - write into the failover cache", e);
					// Entries go in one at a time with no key and no stats, so time spent inside
					// the failover cache's lock is not recorded.
					for (IConsumableMessageData data : cachedData) {
						// rely on cache impl to properly add (and internally sync) these data
						failoverCache.addMessageDataToCache(data, null, null);
					}
				} else {
					// The batch was already removed from the main cache, so without a failover
					// cache it is lost after logging.
					logger.error("Caught exception when trying to write " + getMessageType() + " data", e);
				}
			}
		}
	}

	/**
	 * @return the DataSourceConfig object containing the configuration needed to initialize the DAO
	 * 			for the given data source
	 *
	 * @throws SystemException if any error occurs fetching the required config data
	 * 							(most probably due to missing or invalid config settings)
	 */
	protected DataSourceConfig getDataSourceConfig() throws SystemException {
		// Read from the runtime configuration on every call, both at initialize and at each JDBC
		// flush.
		com.pridaria.interact.configuration.bean.DataSourceConfig cfg = ConfigurationManager.getInstance().getRuntimeBean().getSystemTablesDataSource();
		// no password - an empty string is passed
		return new DataSourceConfig(cfg.getJndiName(), "",
									cfg.getSchema(), cfg.getType(),
									cfg.getConnectionRetryPeriod(), cfg.getConnectionRetryDelay(), "");
	}

	/**
	 * Return the stats collector to be used by the service when dealing with the specified message type
	 *
	 * @return the MsgTypeStats instance specific to the specified message type
	 */
	protected MsgTypeStats getMsgTypeStats() {
		return _msgTypeStats;
	}

}
