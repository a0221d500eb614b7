/*
 * Periodically refreshes default offers: the poll period comes from the profile configuration, and
 * each poll re-runs initialization of the shared default offers manager.
 */
package com.pridaria.interact.runtime.monitoring;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.runtime.DefaultOffersManager;

public class DefaultOfferMonitor extends AbstractMonitor {

	public DefaultOfferMonitor() {
		setPollPeriod(ConfigurationManager.getInstance().getProfileBean().getDefaultOfferUpdatePollPeriod());
	}
	
	
	@Override
	public void poll() {
		
		try {
		
			DefaultOffersManager.getInstance().initialize();
		
		} catch (SystemException e) {
			// The failure is logged rather than rethrown, so poll returns normally.
			logger.error("Error initializing default offers manager", e);
		}

	}

}
