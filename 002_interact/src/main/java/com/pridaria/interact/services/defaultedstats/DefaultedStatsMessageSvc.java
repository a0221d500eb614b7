/*
 * Configures the shared consumable-message service for defaulted stats: it supplies a stats cache,
 * the defaulted-stats DAO and the service and message-type names, and provides no external loader.
 */
package com.pridaria.interact.services.defaultedstats;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.ILoggingDAO;
import com.pridaria.interact.services.BaseConsumableMessageSvc;
import com.pridaria.interact.services.IExternalLoaderService;
import com.pridaria.interact.services.ILoggingDataCache;
import com.pridaria.interact.services.StatsDataCache;

public class DefaultedStatsMessageSvc extends BaseConsumableMessageSvc {

  /**
   * Creates and initializes a fresh StatsDataCache on every call, using the defaulted-stats cache
   * settings from the services configuration and this service's message type and statistics, with
   * the last two arguments left null.
   */
  protected ILoggingDataCache getLoggingCache() throws SystemException {
    ILoggingDataCache cache = new StatsDataCache();
    cache
        .initialize(
            ConfigurationManager
                .getInstance()
                .getServicesBean()
                .getDefaultedStatsCacheCfg(),
            getMessageType(),
            getMsgTypeStats(),
            null,
            null);
    return cache;
  }

  protected ILoggingDAO getDAO() {
    return DAOFactory.getDefaultedStatsDAO();
  }

  public IExternalLoaderService getLoaderService() {
    return null;
  }

  protected String getServiceName() {
    return "defaultedStats";
  }

  protected String getMessageType() {
    return "defaulted stats";
  }
}
