// Stand-in for the design-time product's triggered message model (not in this tree): the channels a branch may deliver on.
package com.pridaria.Campaign.interact.datamodel.triggeredmessage;

import java.util.ArrayList;
import java.util.List;

/** The candidate channels of a branch, in order of preference, and the parameters for choosing among them. */
public class OutboundChannelSelector extends ParameterizableEntity {

	private static final long serialVersionUID = 1L;

	private final List<OutboundChannel> channels = new ArrayList<OutboundChannel>();

	/** The candidate channels; the list can be changed (invalid channels are removed from it). */
	public List<OutboundChannel> getChannels() {
		return channels;
	}
}
