package com.pridaria.interact.eventhandler.triggeredmessage.channels;

import com.pridaria.interact.eventhandler.triggeredmessage.dispatchers.DispatcherContainer;
import com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways.GatewayContainer;
import com.pridaria.interact.logging.InteractLogger;

/**
 * One way of delivering through a channel: a dispatcher that hands offers to a gateway, with the
 * handler's mode and priority.
 */
public class DeliveryHandler {
	private static final InteractLogger _logger = InteractLogger.getLogger(DeliveryHandler.class);

	/**
	 * How a handler takes part when a channel has several.
	 */
	public enum HandlerMode {
		/** Always delivers, whatever the handlers before it did. */
		Addon,
		/** Delivers only if no handler before it in the channel has delivered the offer. */
		Failover
	}

	private final String name;
	private final DispatcherContainer dispatcher;
	private final GatewayContainer gateway;
	private final HandlerMode mode;
	private final int priority;

	/**
	 * The mode is the configured name, matched without regard to case; a missing or unknown mode
	 * is taken as Failover, so an offer is not sent twice by mistake.
	 */
	public DeliveryHandler(String name, DispatcherContainer dispatcher, GatewayContainer gateway, String mode, int priority) {
		this.name = name;
		this.dispatcher = dispatcher;
		this.gateway = gateway;
		// The handler name is passed in so that the warning can say which handler had the bad
		// mode.
		this.mode = toMode(name, mode);
		this.priority = priority;
	}

	private static HandlerMode toMode(String handlerName, String mode) {
		if (mode != null) {
			for (HandlerMode m : HandlerMode.values()) {
				// The mode is trimmed before matching, so " addon " and "ADDON" both give Addon.
				if (m.name().equalsIgnoreCase(mode.trim())) {
					return m;
				}
			}
			// Only a mode that is given but unknown is logged. A null mode gives Failover without
			// a warning.
			_logger.warn("Unknown mode " + mode + " of handler " + handlerName + " - " + HandlerMode.Failover + " is used");
		}
		return HandlerMode.Failover;
	}

	public String getName() {
		return name;
	}

	public DispatcherContainer getDispatcher() {
		return dispatcher;
	}

	public GatewayContainer getGateway() {
		return gateway;
	}

	public HandlerMode getMode() {
		return mode;
	}

	@Override
	public String toString() {
		return "DeliveryHandler " + name + " (mode=" + mode + ", priority=" + priority + ")";
	}
}
