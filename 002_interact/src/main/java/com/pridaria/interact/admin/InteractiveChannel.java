/*
 * Describes a deployed channel through getter and setter pairs: its id, name and description, and
 * arrays of its events, interaction points, flowcharts and strategies.
 */
package com.pridaria.interact.admin;

/**
 * A deployed interactive channel and what it holds.
 */
public interface InteractiveChannel {

	public long getId();

	public void setId(long id);

	public String getName();

	public void setName(String name);

	public String getDescription();

	public void setDescription(String description);

	/**
	 * Each array getter pairs with a setter that replaces the whole array; the flowchart and
	 * strategy setters take arrays too.
	 */
	public Event[] getEvents();

	public void setEvents(Event[] events);

	public InteractionPoint[] getInteractionPoints();

	public void setInteractionPoints(InteractionPoint[] interactionPoints);

	public Flowchart[] getFlowcharts();

	public void setFlowchart(Flowchart[] flowcharts);

	public Strategy[] getStrategies();

	public void setStrategy(Strategy[] strategies);
}
