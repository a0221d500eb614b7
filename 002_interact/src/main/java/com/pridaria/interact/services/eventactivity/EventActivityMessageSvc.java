/*
 * Sets up the event activity service by supplying its parts: a StatsDataCache initialised from the
 * event activity cache settings, the event activity DAO from DAOFactory, and the service and
 * message-type names. getLoaderService returns null, so no external loader is supplied.
 */
package com.pridaria.interact.services.eventactivity;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.ILoggingDAO;
import com.pridaria.interact.services.BaseConsumableMessageSvc;
import com.pridaria.interact.services.IExternalLoaderService;
import com.pridaria.interact.services.ILoggingDataCache;
import com.pridaria.interact.services.StatsDataCache;

public class	EventActivityMessageSvc extends	BaseConsumableMessageSvc {

	@Override
	protected ILoggingDataCache getLoggingCache() throws SystemException {
		ILoggingDataCache	cache	= new	StatsDataCache();
		// Each call creates and initialises a new cache, and the message type string and stats
		// object are passed into it, so changing getMessageType also changes what the cache is
		// given.
		cache.initialize(ConfigurationManager.getInstance().getServicesBean().getEventActivityCacheCfg(),
				this.getMessageType(),
				this.getMsgTypeStats(),
				null,
				null);
		return cache;
	}

	@Override
	protected ILoggingDAO getDAO() {
		return DAOFactory.getEventActivityDAO();
	}

	@Override
	public IExternalLoaderService getLoaderService() {
		return	null;
	}

	@Override
	protected String getServiceName() {
		return "eventActivity";
	}

	@Override
	protected String getMessageType() {
		return "event activity";
	}
}
