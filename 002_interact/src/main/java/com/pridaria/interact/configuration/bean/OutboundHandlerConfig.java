/*
 * Holds one handler's settings in final fields. The dispatcher and gateway are kept as strings
 * that name them. The parameters map is stored as given, not copied, so later changes made through
 * the caller's map show up here.
 */
package com.pridaria.interact.configuration.bean;

import java.util.Map;

/**
 * One handler of a triggered-message channel ("triggeredMessage|channels|C|H"): the dispatcher and
 * gateway it joins, its mode and priority.
 */
public class OutboundHandlerConfig {

	private final String name;
	private final String dispatcher;
	private final String gateway;
	private final String mode;
	private final int priority;
	private final Map<String, String> parameters;

	public OutboundHandlerConfig(String name, String dispatcher, String gateway, String mode, int priority,
			Map<String, String> parameters) {
		this.name = name;
		this.dispatcher = dispatcher;
		this.gateway = gateway;
		this.mode = mode;
		// The priority is stored without any range check.
		this.priority = priority;
		this.parameters = parameters;
	}

	public String getName() {
		return name;
	}

	public String getDispatcher() {
		return dispatcher;
	}

	public String getGateway() {
		return gateway;
	}

	public String getMode() {
		return mode;
	}

	public int getPriority() {
		return priority;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}
}
