/*
 * Joins a runtime delivery channel's name and handler list with the configured parameter map that
 * selection attached to that channel name. The name and the handler-list reference are read once,
 * in the constructor, and are then fixed.
 */
package com.pridaria.interact.eventhandler.triggeredmessage.channels;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class OutboundChannelData {
	private final String name;
	private final Map<String, Object> paramMap;
	private final List<DeliveryHandler> handlers;
	
	public OutboundChannelData(DeliveryChannel rtChannel, Map<String, Object> dtParamMap) {
		this.name = rtChannel.getName();
		// This map comes from the channel configuration, not from the runtime channel, so two
		// entries can share one map when they came from the same placeholder.
		this.paramMap = dtParamMap;
		this.handlers = rtChannel.getHandlers();
	}

	public String getName() {
		return name;
	}

	public Map<String, Object> getParamMap() {
		return paramMap;
	}

	public Collection<DeliveryHandler> getHandlers() {
		return handlers;
	}
	
	@Override
	public String toString() {
		return "OutboundChannel " + name;
	}

}
