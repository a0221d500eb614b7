package com.pridaria.interact.eventhandler.triggeredmessage.dispatchers;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.eventhandler.triggeredmessage.ITriggeredMessageAction;
import com.pridaria.interact.exceptions.InteractException;

import java.util.Collection;

/**
 * Interface that should be implemented by all classes that intends to dispatch
 * offers to the gateways.
 *
 */
public interface IDispatcher extends ITriggeredMessageAction {

	/**
	 * Called when new set of offers should be dispatched.
	 * 
	 * @return true if offers were dispatched, false otherwise
	 */
	boolean dispatch(final String channel, final String gatewayName, final Collection<Offer> offers, final NameValuePair[] profileData) throws InteractException;
}
