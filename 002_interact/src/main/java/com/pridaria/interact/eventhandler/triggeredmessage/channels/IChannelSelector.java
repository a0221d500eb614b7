package com.pridaria.interact.eventhandler.triggeredmessage.channels;

import com.pridaria.interact.api.Offer;
import com.pridaria.interact.eventhandler.triggeredmessage.ITriggeredMessageAction;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.util.List;
import java.util.Map;

/**
 * Pluggable component for the channel selection logic
 */

public interface IChannelSelector extends ITriggeredMessageAction  {
	
	/**
	 * 
	 * @param availableChannels - list of channels and the channel parameters for consumption
	 * @param offer - offer to be delivered
	 * @param sessionData - interact session data
	 * @return the names of the channels to be delivered
	 */
	List<String> selectChannels(Map<String, Map<String, Object>> availableChannels,  Offer offer, IInteractSessionData sessionData);
	
}
