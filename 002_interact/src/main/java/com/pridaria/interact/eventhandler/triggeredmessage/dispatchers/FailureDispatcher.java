/*
 * Rejects every dispatch: the gateway name is logged at info level and false is returned, so
 * DispatcherContainer counts the request but never records a success for it.
 */
package com.pridaria.interact.eventhandler.triggeredmessage.dispatchers;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.exceptions.InteractException;
import com.pridaria.interact.logging.InteractLogger;

import java.util.Collection;

/**
 * Dispatcher that only logs each dispatch request and always reports it as
 * failed.
 *
 */
public class FailureDispatcher extends BaseDispatcher {

	private static final InteractLogger _logger = InteractLogger.getLogger(FailureDispatcher.class);
	
	@Override
	public boolean dispatch(String channel, String gatewayName,
			Collection<Offer> offers, NameValuePair[] profileData)
			throws InteractException {
		_logger.info("Tried to dispatching to gateway " + gatewayName);
		// Channel, offers and profile data are ignored; nothing is queued or sent.
		return false;
	}
}
