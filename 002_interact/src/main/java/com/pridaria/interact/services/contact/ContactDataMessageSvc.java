/*
 * Supplies the contact-history message service with its cache, failover cache, DAO and loader, all
 * chosen from the configured contact-history cache type. With "Memory Cache", the primary cache is
 * a HistoryDataCache and a ContactHistoryDataFile serves as failover. Any other type makes the
 * file the primary and leaves no failover. The external loader is returned only for "External
 * Loader File". The service name doubles as the subdirectory under the loader work directory.
 */
package com.pridaria.interact.services.contact;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.LogCacheConfig;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.ILoggingDAO;
import com.pridaria.interact.services.BaseConsumableMessageSvc;
import com.pridaria.interact.services.FileSystemUtil;
import com.pridaria.interact.services.HistoryDataCache;
import com.pridaria.interact.services.IExternalLoaderService;
import com.pridaria.interact.services.ILoggingDataCache;
import com.pridaria.interact.services.ServicesManager;
import com.pridaria.interact.services.jmx.MsgTypeFileStats;
import com.pridaria.interact.services.jmx.ThreadPoolStats;

public class ContactDataMessageSvc extends BaseConsumableMessageSvc {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pridaria.interact.services.BaseConsumableMessageSvc#getLoggingCache
	 * ()
	 */
	@Override
	protected ILoggingDataCache getLoggingCache() throws SystemException {

		ILoggingDataCache logingCache;
		// Stays null for the memory cache. Only file caches get a working directory.
		String workingPath = null;

		LogCacheConfig logCacheConfig;
        
		if (ServicesManager.getContactHistCacheType().equals(
				"Memory Cache")) {
			// memory cache
			logingCache = new HistoryDataCache();
            logCacheConfig = ConfigurationManager.getInstance().getServicesBean().getContactHistCacheCfg();
        } else {
            logingCache = new ContactHistoryDataFile();
            // The work directory, then the separator, then "contactHist". For example, "/work"
            // becomes "/work/contactHist" on a system whose separator is "/".
            workingPath = externalLoaderWorkDirectory
                    + FileSystemUtil.DEFAULT_FILE_SEPARATOR + getServiceName();
            logCacheConfig = ConfigurationManager.getInstance().getServicesBean().getContactHistFileCfg();
		}
		// The loader passed here is null unless the type is "External Loader File", per
		// getLoaderService.
		logingCache.initialize(logCacheConfig, getMessageType(), getMsgTypeStats(),
				getLoaderService(), workingPath);

		return logingCache;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pridaria.interact.services.BaseConsumableMessageSvc#
	 * getFailoverLoggingCache()
	 */
	@Override
	protected ILoggingDataCache getFailoverLoggingCache() throws SystemException {
		ILoggingDataCache failoverLoggingCache = null;

		if (ServicesManager.getContactHistCacheType().equals(
				"Memory Cache")) {
			// -- when history cache uses memory, we use file as
			// -- backup.
			failoverLoggingCache = new ContactHistoryDataFile();
            String workingPath = externalLoaderWorkDirectory
                    + FileSystemUtil.DEFAULT_FILE_SEPARATOR + getServiceName();

            LogCacheConfig logCacheConfig = ConfigurationManager.getInstance().getServicesBean().getContactHistFileCfg();
            // The failover file gets its own new statistics object instead of getMsgTypeStats().
            // It also uses the loader singleton directly, regardless of what getLoaderService
            // returns.
            failoverLoggingCache.initialize(logCacheConfig, getMessageType(),
                    new MsgTypeFileStats("Contact History File Cache Statistics", new ThreadPoolStats()),
			    ContactExternalLoaderService.getInstance(), workingPath);

		}

		// Null whenever the configured type is not "Memory Cache".
		return failoverLoggingCache;
	}

	@Override
	protected ILoggingDAO getDAO() {
		return DAOFactory.getContactDataDAO();
	}

	/**
	 * Get the external loader service used to load contact history when the
	 * external loader file cache is configured.
	 */
	@Override
	public IExternalLoaderService getLoaderService() {
		if (ServicesManager.getContactHistCacheType().equals(
				"External Loader File")) {
			// user database external loader.
			return ContactExternalLoaderService.getInstance();
		}
		// memory cache, don't use external loader.
		return null;
	}

	@Override
	protected String getMessageType() {
		return "contact history";
	}

	@Override
	protected String getServiceName() {
		return "contactHist";
	}

}
