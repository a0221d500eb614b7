// Stand-in for the design-time product's deployment model (not in this tree): an event and its actions.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/** An event of a category; event patterns are events too. */
public class DepEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String description;
	private int eventTypeId;
	private DepCategory category;
	private Collection<DepEventAction> eventActions = new ArrayList<DepEventAction>();

	public DepEvent(DepCategory category) {
		this.category = category;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public int getEventTypeId() {
		return eventTypeId;
	}

	public void setEventTypeId(int eventTypeId) {
		this.eventTypeId = eventTypeId;
	}

	public Collection<DepEventAction> getEventActions() {
		return eventActions;
	}

	@Override
	public String toString() {
		return "Event[id=" + id + ", name=" + name + ", type=" + eventTypeId + "]";
	}
}
