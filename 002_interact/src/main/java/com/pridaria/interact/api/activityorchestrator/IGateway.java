package com.pridaria.interact.api.activityorchestrator;

import com.pridaria.interact.eventhandler.triggeredmessage.ITriggeredMessageAction;

/**
 * This interface must be implemented by inbound gateways.
 */
public interface IGateway extends ITriggeredMessageAction {
	
	void setEventMapping(IEventMapping eventMapping);
	
	/**
	 * fromChannel names the gateway whose configuration decides how data is parsed.
	 */
	void processData(String fromChannel, String data);
}
