package com.pridaria.interact.eventhandler.triggeredmessage.channels;

import java.util.ArrayList;
import java.util.List;

/**
 * A runtime outbound channel: a name and the handlers that deliver through it, in the order they
 * were added (highest priority first, as TriggeredMessageManager adds them).
 */
public class DeliveryChannel {
	private final String name;
	/**
	 * The list is never copied or checked: a handler added twice is listed twice, and the order of
	 * addition is the order of delivery.
	 */
	private final List<DeliveryHandler> handlers = new ArrayList<DeliveryHandler>();

	public DeliveryChannel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addHandler(DeliveryHandler handler) {
		handlers.add(handler);
	}

	public boolean hasHandlers() {
		return !handlers.isEmpty();
	}

	/**
	 * The live list; channels are built once at initialization and only read afterwards.
	 */
	public List<DeliveryHandler> getHandlers() {
		return handlers;
	}

	@Override
	public String toString() {
		return "DeliveryChannel " + name + " " + handlers;
	}
}
