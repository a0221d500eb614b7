/*
 * Gateway that rejects every candidate. Validation logs the channel and returns an empty list, so
 * nothing is left to deliver, and delivery only logs the channel.
 */
package com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class FailureGateway extends BaseGateway {

	private static final InteractLogger _logger = InteractLogger.getLogger(FailureGateway.class);

	@Override
	public void deliver(Collection<Offer> offers, NameValuePair[] profileData, String channel) {
		_logger.info("Offers are sent here for channel " + channel);
	}

	@Override
	public Collection<Offer> validate(IInteractSessionData sessionData, Collection<Offer> candidateOffers, Map<String, Object> parameterMap, String channel) {
		_logger.info("Offers are being validated for channel " + channel);
		// An empty list rather than null, so callers see a completed validation that approved no
		// offers.
		return Collections.emptyList();
	}

}
