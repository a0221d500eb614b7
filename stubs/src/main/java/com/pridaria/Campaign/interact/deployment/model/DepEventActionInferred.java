// Stand-in for the design-time product's deployment model (not in this tree): an action that raises further events.
package com.pridaria.Campaign.interact.deployment.model;

import java.util.LinkedHashSet;
import java.util.Set;

/** Action that infers (posts) other events. */
public class DepEventActionInferred extends DepEventAction {

	private static final long serialVersionUID = 1L;

	private Set<DepEvent> inferredEvents = new LinkedHashSet<DepEvent>();

	public Set<DepEvent> getInferredEvents() {
		return inferredEvents;
	}

}
