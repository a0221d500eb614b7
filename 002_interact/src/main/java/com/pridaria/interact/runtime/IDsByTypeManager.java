/*
 * Hands out blocks of consecutive numeric IDs for each ID type, reserving them from the data
 * access object in larger chunks and serving later requests from memory. getNextBulkIDs finds or
 * creates the holder for the type and tries to take IDs from it. When the holder has too few left,
 * it fetches a fresh chunk under the holder's lock and tries again, up to the configured retry
 * count. The data source, chunk size and retry count come from runtime configuration, read once
 * when the singleton is built.
 */
package com.pridaria.interact.runtime;

import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.IDsByTypeConfig;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.IIDsByTypeDAO;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.util.MiscellaneousUtils;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The IDs Manager provides API for getting next ids from runtime, utilizing a caching mechanism.
 */
public class IDsByTypeManager {
	/**
	 * One holder per ID type. The map is concurrent because getNextBulkIDs can add holders for new
	 * types from several threads at once.
	 */
	private ConcurrentMap<IIDsByTypeDAO.IDType, IDsHolder> _idMap = new ConcurrentHashMap<IIDsByTypeDAO.IDType, IDsHolder>();
	private IIDsByTypeDAO dao;
	private long cacheSize;
	private DataSourceConfig dsConfig;
	private int retries;
	
	/**
	 * Built eagerly when the class loads, so the constructor's configuration lookups run at that
	 * moment and need configuration to be available by then.
	 */
	private static IDsByTypeManager _instance = new IDsByTypeManager();
	
	public static IDsByTypeManager getInstance() {
		return _instance;
	}

	private IDsByTypeManager() {
		com.pridaria.interact.configuration.bean.DataSourceConfig cfg = ConfigurationManager.getInstance().getRuntimeBean()
				.getSystemTablesDataSource();

		this.dsConfig = new DataSourceConfig(cfg.getJndiName(), "", cfg.getSchema(), cfg.getType(), cfg
				.getConnectionRetryPeriod(), cfg.getConnectionRetryDelay(), "");

		dao = DAOFactory.getIDsByTypeDAO();
		
		IDsByTypeConfig idsByTypeConfig = ConfigurationManager.getInstance().getRuntimeBean().getIDsByTypeConfig();
		
		retries = idsByTypeConfig.getRetries();
		cacheSize = idsByTypeConfig.getCacheSize();
	}

	public long getNextBulkIDs(IIDsByTypeDAO.IDType idType, long numberRequested) throws DataAccessException {
		IDsHolder holder = _idMap.get(idType);
		if (holder == null) {
			holder = MiscellaneousUtils.putAndGetFromConcurrentMap(_idMap, idType, new IDsHolder());
		}
		
		// Returns -1 when the holder has fewer than numberRequested IDs left, which sends control
		// into the refill loop.
		long firstId = holder.getIDs(numberRequested);
		int timeTried = 0;
		while (firstId < 0 && timeTried < retries) {
			timeTried ++;
			// The chunk is at least the configured cache size, so small requests are served from
			// memory afterwards. With cacheSize 100 and a request for 5, 100 IDs are reserved; if
			// the DAO returns 1000, this call gets 1000 and the holder keeps 1005 to 1099.
			long numberToCache = Math.max(numberRequested, cacheSize);
			synchronized (holder) {	
				long newFirstId = dao.getNextBulkIDs(dsConfig, idType, numberToCache);
				firstId = holder.updateAndGetIDs(newFirstId, numberToCache, numberRequested);
			}
		}
		
		// Reached with a non-positive value when every retry failed, or when retries is 0 and the
		// holder was short; a first ID of 0 is rejected too.
		if (firstId <= 0) {
			throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[] { "Cannot get ID for type " + idType });
		}
		return firstId;
	}
	
	private static class IDsHolder {
		/**
		 * A new holder has nothing available, so its first request always returns -1 and forces a
		 * fetch from the DAO.
		 */
		private long nextId = -1;
		private long available = 0;
		public IDsHolder() {
			
		}
		
		public synchronized long getIDs(long numberRequested) {
			if (numberRequested > available) {
				return -1;
			}
			long firstIdToUse = nextId;
			nextId += numberRequested;
			available -= numberRequested;
			return firstIdToUse;
		}
		
		/**
		 * Overwrites whatever remained of the previous chunk, then serves the request from the new
		 * chunk.
		 */
		public synchronized long updateAndGetIDs(long newFirstID, long numberAvailable, long numberRequested) {
			nextId = newFirstID;
			available = numberAvailable;
			return getIDs(numberRequested);
		}
	}
}
