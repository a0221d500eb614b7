/*
 * Periodically re-runs initialization of the cross-session response consumer manager, using a poll
 * period taken from configuration, and logs rather than throws its failures.
 */
package com.pridaria.interact.services.xsessionresponseconsumer;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.runtime.monitoring.AbstractMonitor;

public class XSessResponseConsumerService extends AbstractMonitor {

    public XSessResponseConsumerService() {
        // The interval is read once here, so later configuration changes do not alter this
        // instance's period.
        setPollPeriod(ConfigurationManager.getInstance().getServicesBean().getXsessionProcessIntervalInSecs());
    }

    @Override
    public void poll() {
        try {
            logger.debug("XSession Manager process starting.");
            // Runs on every poll, not once, so each interval repeats the manager's initialize.
            XSessResponseConsumerManager.getInstance().initialize();

            if (logger.isDebugEnabled())
                logger.debug("XSession Manager process completed.. will sleep for this many secs:"
                        + getPollPeriod());
        } catch (SystemException e) {
            // Logging instead of rethrowing lets poll return normally after a SystemException.
            logger.error("Error initializing cross session response consumer manager", e);
        }

    }

}
