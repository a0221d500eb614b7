package com.pridaria.interact.configuration.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A triggered-message delivery channel ("triggeredMessage|channels|C") and its handlers, in the
 * order they were configured.
 */
public class OutboundChannelConfig {

	private final String name;
	/**
	 * Keeps insertion order; getHandlers returns this live list, not a copy.
	 */
	private final List<OutboundHandlerConfig> handlers = new ArrayList<OutboundHandlerConfig>();

	public OutboundChannelConfig(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Duplicates are not checked; adding a handler twice lists it twice.
	 */
	public void addHandler(OutboundHandlerConfig handler) {
		handlers.add(handler);
	}

	public List<OutboundHandlerConfig> getHandlers() {
		return handlers;
	}
}
