/*
 * Mirrors the event activity service for per-user records: it supplies a StatsDataCache
 * initialised from the user event activity cache settings, the user event activity DAO and the
 * "userEventActivity" service name. getLoaderService returns null, so no external loader is
 * supplied.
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

public class	UserEventActivityMessageSvc extends	BaseConsumableMessageSvc {

	@Override
	protected ILoggingDataCache getLoggingCache() throws SystemException {
		ILoggingDataCache	cache	= new	StatsDataCache();
		// Each call builds a new cache, and the two trailing arguments are passed as null, as in
		// EventActivityMessageSvc.
		cache.initialize(ConfigurationManager.getInstance().getServicesBean().getUserEventActivityCacheCfg(),
				this.getMessageType(),
				this.getMsgTypeStats(),
				null,
				null);
		return cache;
	}

	@Override
	protected ILoggingDAO getDAO() {
		return DAOFactory.getUserEventActivityDAO();
	}

	@Override
	public IExternalLoaderService getLoaderService() {
		return	null;
	}

	@Override
	protected String getServiceName() {
		return "userEventActivity";
	}

	@Override
	protected String getMessageType() {
		return "user event activity";
	}
}
