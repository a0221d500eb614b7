// Stand-in for the design-time product's deployment model (not in this tree): a category of events.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/** A named group of events of an interactive channel. */
public class DepCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private DepInteractChannel interactChannel;
	private Collection<DepEvent> events = new ArrayList<DepEvent>();

	public DepCategory(DepInteractChannel interactChannel) {
		this.interactChannel = interactChannel;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Collection<DepEvent> getEvents() {
		return events;
	}

}
