// Stand-in for the design-time product's deployment model (not in this tree): an action an event runs.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/** An action of an event: its type (action id), an on/off value, the conditions it runs under and its details. */
public class DepEventAction implements Serializable {

	private static final long serialVersionUID = 1L;

	private long eventActionId;
	private long eventId;
	private int actionId;
	private int actionValue;
	private int executionOrder;
	private boolean async;
	private String details;
	private Set<DepNameValue> condition = new LinkedHashSet<DepNameValue>();

	public long getEventActionId() {
		return eventActionId;
	}

	public void setEventActionId(long eventActionId) {
		this.eventActionId = eventActionId;
	}

	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	public int getActionId() {
		return actionId;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}

	public int getActionValue() {
		return actionValue;
	}

	public void setActionValue(int actionValue) {
		this.actionValue = actionValue;
	}

	public int getExecutionOrder() {
		return executionOrder;
	}

	public boolean isAsync() {
		return async;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public Set<DepNameValue> getCondition() {
		return condition;
	}

	@Override
	public String toString() {
		return "EventAction[id=" + eventActionId + ", event=" + eventId + ", action=" + actionId + ", order=" + executionOrder + "]";
	}
}
