/*
 * Configures the shared consumable-message service for eligibility stats and adds batch unpacking
 * on consume, so a list message reaches the base class as separate single-record messages. It also
 * supplies a fresh stats cache built from the eligibility cache settings, the eligibility DAO and
 * its names, with no external loader.
 */
package com.pridaria.interact.services.eligibilitystats;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.ILoggingDAO;
import com.pridaria.interact.services.BaseConsumableMessageSvc;
import com.pridaria.interact.services.IConsumableMessage;
import com.pridaria.interact.services.IExternalLoaderService;
import com.pridaria.interact.services.ILoggingDataCache;
import com.pridaria.interact.services.StatsDataCache;

public class EligibilityStatsMessageSvc extends BaseConsumableMessageSvc {

  protected ILoggingDataCache getLoggingCache()
      throws SystemException {
    ILoggingDataCache cache = new StatsDataCache();
    cache
        .initialize(
            ConfigurationManager
                .getInstance()
                .getServicesBean()
                .getEligOpsStatsCacheCfg(),
            getMessageType(),
            getMsgTypeStats(),
            null,
            null);
    return cache;
  }

  protected ILoggingDAO getDAO() {
    return DAOFactory.getEligibilityStatsDAO();
  }

  public IExternalLoaderService getLoaderService() {
    return null;
  }

  /**
   * Any message other than EligibilityStatsMessage fails the cast. Batch elements go to the base
   * one at a time and are not checked for nested batches; an empty list consumes nothing.
   */
  public void consume(IConsumableMessage message) {
    EligibilityStatsMessage inboundMessage =
        (EligibilityStatsMessage) message;
    if (inboundMessage.getBatch() == null) {
      super.consume(message);
    }
    else {
      for (EligibilityStatsMessage m : inboundMessage
          .getBatch()) {
        super.consume(m);
      }
    }
  }

  protected String getServiceName() {
    return "eligOpsStats";
  }

  protected String getMessageType() {
    return "eligibility stats";
  }
}
