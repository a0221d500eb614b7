package com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.eventhandler.triggeredmessage.ITriggeredMessageAction;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.util.Collection;
import java.util.Map;

/**
 * Gateway interface for the Details to be implemented.
 *
 */
public interface IGateway extends ITriggeredMessageAction
{

	/**
	 * Delivers the offers to the destination.
	 * 
	 * @param offers Collection<Offer> offers to be sent to the appropriate channel.
	 * @param parameters NameValuePair[] Profile data that might be needed during delivery. (Such as email address, etc)
	 * @param channelOut String representing the intended channel to which the offers need to be sent.
	 */
	public void deliver(Collection<Offer> offers, NameValuePair[] parameters, String channelOut);

	/**
	 * Validates the offers against the destination. It can also report back on any parameters it needs to make a proper delivery.
	 * 
	 * 
	 * @param sessionData IInteractSessionData All available information about the session can be accessed using this object, if needed.
	 * @param offersForDelivery Collection<Offer> offers to be sent to the appropriate channel.
	 * @param parameterMap Map<String, Object> map populated by the implementation to indicate information about the offer delivery such as parameters it needs during delivering, etc.
	 * @param channel String representing the intended channel to which the offers need to be sent.
	 * @return Collection<Offer> list of offers for the destination channel
	 */
	public Collection<Offer> validate(IInteractSessionData sessionData, Collection<Offer> offersForDelivery, Map<String, Object> parameterMap, String channel);
}
