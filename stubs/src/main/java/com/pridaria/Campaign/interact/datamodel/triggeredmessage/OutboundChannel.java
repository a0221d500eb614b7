// Stand-in for the design-time product's triggered message model (not in this tree): a channel a message may go out on.
package com.pridaria.Campaign.interact.datamodel.triggeredmessage;

/** A delivery channel by name, with its parameters. */
public class OutboundChannel extends ParameterizableEntity {

	private static final long serialVersionUID = 1L;

	private final String name;

	public OutboundChannel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
