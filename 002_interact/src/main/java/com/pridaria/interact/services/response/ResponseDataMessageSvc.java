package com.pridaria.interact.services.response;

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

/**
 * The service that handles processing of consumable messages of the IResponseData type.
 */
public class ResponseDataMessageSvc extends BaseConsumableMessageSvc {

	/**
	 * This is a helper method to help return the proper,
	 * i.e. memory vs External Loader File, ILoggingDataCache
	 * @throws SystemException
	 */
	@Override
	protected ILoggingDataCache getLoggingCache() throws SystemException {
		ILoggingDataCache loggingDataCache = null;
		String historyDataCacheDir = null;
		LogCacheConfig logCacheConfig = null;
		
		// The type string must match exactly, including case. Any other value, not just "External
		// Loader File", selects the file cache.
		if (ServicesManager.getResponseHistCacheType().equals("Memory Cache")) 
		{
			loggingDataCache = new HistoryDataCache();
			logCacheConfig = ConfigurationManager.getInstance().getServicesBean().getResponseHistCacheCfg();
		} 
		else 
		{
			loggingDataCache = new ResponseHistoryDataFile();
			// The file cache lives in a subdirectory named after the service, for example
			// <workDir>/responseHist.
			historyDataCacheDir = this.externalLoaderWorkDirectory + 
					FileSystemUtil.DEFAULT_FILE_SEPARATOR +
					getServiceName();
			logCacheConfig = ConfigurationManager.getInstance().getServicesBean().getResponseHistFileCfg();

		}
		// getLoaderService returns null unless the type is "External Loader File", so the memory
		// cache gets no loader. historyDataCacheDir stays null on the memory path.
		loggingDataCache.initialize(logCacheConfig,
				this.getMessageType(),
				this.getMsgTypeStats(),
				this.getLoaderService(),
				historyDataCacheDir);

		return loggingDataCache;
	}

	/**
	 * This is a helper method to create and return failover ILoggingDataCache
	 * For response data, the failover behavior is:
	 * 		1.	If normal cache is the memory cache, failover to a file based cache.
	 * 		2.	Otherwise no failover cache is created and null is returned.
	 * @throws SystemException
	 */
	@Override
	protected ILoggingDataCache getFailoverLoggingCache() throws SystemException {
		ILoggingDataCache failoverloggingDataCache = null;
		
		if (ServicesManager.getResponseHistCacheType().equals("Memory Cache")) {
			// A failover cache exists only when the main cache is in memory. It writes to the same
			// responseHist directory as the file path.
			failoverloggingDataCache = new ResponseHistoryDataFile();
			
			String historyDataCacheDir = this.externalLoaderWorkDirectory + 
					FileSystemUtil.DEFAULT_FILE_SEPARATOR +
					getServiceName();
	
			LogCacheConfig logCacheConfig = 
					ConfigurationManager.getInstance().getServicesBean().getResponseHistFileCfg();
	
			failoverloggingDataCache.initialize(logCacheConfig,
					this.getMessageType(),
					new MsgTypeFileStats("Response History File Cache Statistics", new ThreadPoolStats()),
					ResponseExternalLoaderService.getInstance(),
					historyDataCacheDir);			
		}

		return failoverloggingDataCache;
	}
	
	/**
	 * This method will return the correct ILoggingDAO for writing directly to the db
	 */
	@Override
	protected ILoggingDAO getDAO() 
	{
		return DAOFactory.getResponseDataDAO();
	}

	/**
	 * Get the external loader service
	 */
	@Override
	public IExternalLoaderService getLoaderService()
	{
		// The loader is used only for this exact type; every other type gets null.
		if (ServicesManager.getResponseHistCacheType().equals("External Loader File")) 
		{
			return ResponseExternalLoaderService.getInstance();
		} 
		else 
		{
			return null;
		}
	}

	/**
	 * This is a helper method to return the name of this service.
	 * @return the service name.
	 */
	@Override
	protected String getServiceName() {
		return "responseHist";
	}

	/**
	 * This is a helper method to return the type of this service. This is used
	 * for logging and tracing.
	 * @return the string indicating this service.
	 */
	@Override
	protected String getMessageType() {
		return "response history";
	}


}
