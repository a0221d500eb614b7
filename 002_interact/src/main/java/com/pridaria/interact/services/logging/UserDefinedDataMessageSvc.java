package com.pridaria.interact.services.logging;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.ILoggingDAO;
import com.pridaria.interact.services.BaseConsumableMessageSvc;
import com.pridaria.interact.services.CustomLoggerDataCache;
import com.pridaria.interact.services.IExternalLoaderService;
import com.pridaria.interact.services.ILoggingDataCache;

/**
 * The service that handles processing of consumable messages of the IUserDefinedData type.
 * Implementation of UserDefinedDataMessageSvc
 */
public class UserDefinedDataMessageSvc extends BaseConsumableMessageSvc 
{
	/**
	 * This is a helper method to help return the proper ILoggingDataCache for the custom logger
	 */
	@Override
	protected ILoggingDataCache getLoggingCache() throws SystemException {
		// A new custom logger cache is created on each call, so callers should keep the one
		// returned.
		ILoggingDataCache loggingDataCache = null;
		loggingDataCache = new CustomLoggerDataCache();
		// No loader service or cache directory is passed: the custom logger writes through its
		// DAO, not through an external loader file.
		loggingDataCache.initialize(
				ConfigurationManager.getInstance().getServicesBean().getCustomLoggerCacheCfg(),
				this.getMessageType(),
				this.getMsgTypeStats(),
				null,
				null);

		return loggingDataCache;
	}

	/**
	 * Returns the ILoggingDAO used to write cache data to the data store.
	 */
	@Override
	protected ILoggingDAO getDAO() {
		return DAOFactory.getCustomLoggerDAO();
	}

	/**
	 * This function is not used by CustomLogger, so return null
	 */
	@Override
	public IExternalLoaderService getLoaderService() {
		return null;
	}

	/**
	 * This is a helper method to return the name of this service.
	 * @return the service name.
	 */
	@Override
	protected String getServiceName() {
		// Service name used to identify this service, for example in per-service paths built by
		// the base class.
		return "customLogger";
	}

	/**
	 * This is a helper method to return the type of this service. This is used
	 * for logging and tracing.
	 * @return the string indicating this service.
	 */
	@Override
	protected String getMessageType() {
		// Label for log and trace messages and for cache statistics.
		return "user defined data";
	}
}
