/*
 * Specialises the base consumable message service for cross-session response history. It supplies
 * the cache, the DAO, the service name and the message type, no external loader, and a data source
 * config built from the contact/response history data source. The cache is a HistoryDataCache
 * configured from the cross-session response cache settings, and the DAO comes from DAOFactory.
 * getDataSourceConfig throws SystemException when that data source has no JNDI name, and it first
 * turns the cross-session response logging setting off.
 */
package com.pridaria.interact.services.xsessionresponse;

import com.unica.campaign.core.configuration.BooleanValue;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.ILoggingDAO;
import com.pridaria.interact.services.BaseConsumableMessageSvc;
import com.pridaria.interact.services.HistoryDataCache;
import com.pridaria.interact.services.IExternalLoaderService;
import com.pridaria.interact.services.ILoggingDataCache;

/**
 * A message service implementation used to consume the cross session response message.
 */
public class XSessionResponseDataMessageSvc extends BaseConsumableMessageSvc
{
	@Override
	protected ILoggingDataCache getLoggingCache() throws SystemException
	{
		// Each call builds and initializes a new cache, tagged with this service's message type
		// and statistics.
		ILoggingDataCache loggingCache = new HistoryDataCache();
		loggingCache.initialize(
				ConfigurationManager.getInstance().getServicesBean().getXSessionResponseHandlingCacheCfg(),
				getMessageType(),
				getMsgTypeStats(),
				null,
				null);

		return loggingCache;
	}

	@Override
	protected ILoggingDAO getDAO()
	{
		// The DAO comes from the factory's cross-session response accessor, not from a generic
		// lookup.
		return DAOFactory.getXSessionResponseDataDAO();
	}

	@Override
	public IExternalLoaderService getLoaderService()
	{
		// This service supplies no external loader service.
		return null;
	}

	@Override
	protected String getServiceName()
	{
		return "crossSessionResponse";
	}

	@Override
	protected String getMessageType()
	{
		// This string also labels the cache created in getLoggingCache.
		return "cross session response history";
	}

	/**
	 * Builds the data source config from the contact/response history data source's JNDI name
	 */
	@Override
	protected DataSourceConfig getDataSourceConfig() throws SystemException
	{
		com.pridaria.interact.configuration.bean.DataSourceConfig dsCfg =
			ConfigurationManager.getInstance().getRuntimeBean().getContactResponseHistoryDataSource();

		//  confirm JNDI if configured
		String jndiName = dsCfg.getJndiName();
		// A null or empty JNDI name means no data source can be looked up. The logging setting is
		// switched off before the exception is thrown, so the disabled state is recorded even
		// though the caller only sees the error.
		if(jndiName == null || jndiName.length() == 0)
		{
			// we disable xsessionresponse and throw an exception.
			ConfigurationManager.getInstance().getServicesBean().setEnableXSessionResponseHandlingLog(
					new BooleanValue(new PropertyPath(""),false));

			SystemException se = new SystemException(InteractErrorCode.XSESSION_RESPONSE_JNDI_NOT_CONFIGURED);
			throw se;
		}

		// The JNDI name, schema, type and retry settings are copied from the runtime configuration
		// bean into the DAO-level config.
		return new DataSourceConfig(
				dsCfg.getJndiName(), "", dsCfg.getSchema(), dsCfg.getType(),
				dsCfg.getConnectionRetryPeriod(),
				dsCfg.getConnectionRetryDelay(), "");
	}
}
