/*
 * Mutable holder for an interactive channel: id, name and description come from the constructor,
 * while arrays of events, interaction points, flowcharts and strategies are assigned through
 * setters. The getters return the stored array references themselves, so changing an element
 * through one reference is visible to every holder.
 */
package com.pridaria.interact.admin;

public class InteractiveChannelImpl implements
		 InteractiveChannel {

	@Override
	public String getDescription() {
		return _description;
	}

	@Override
	public long getId() {
		return _id;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public void setDescription(String description) {
		_description = description;
	}

	@Override
	public void setId(long id) {
		_id = id;
	}

	@Override
	public void setName(String name) {
		_name = name;
	}

	public InteractiveChannelImpl(long id, String name, String desc) {
		_id = id;
		_name = name;
		_description = desc;
	}

	@Override
	public Event[] getEvents() {
		return _events;
	}

	@Override
	public Flowchart[] getFlowcharts() {
		return _flowcharts;
	}

	@Override
	public InteractionPoint[] getInteractionPoints() {
        return _interactionPoints;
	}

    @Override
    public Strategy[] getStrategies() {
        return _strategies;
    }

    @Override
    public void setEvents( Event[] events) {
         _events = events;
    }

    @Override
    public void setFlowchart( Flowchart[] flowcharts ) {
         _flowcharts = flowcharts;
    }

    @Override
    public void setInteractionPoints( InteractionPoint[] interactionPoints ) {
         _interactionPoints = interactionPoints;
    }

    @Override
    public void setStrategy( Strategy[] strategies ) {
         _strategies = strategies;
    }

    /**
     * Each array field stays null until its setter runs; the admin service sets events and
     * interaction points but not flowcharts or strategies, so those two are null on a channel it
     * builds.
     */
    private Event[] _events;

    private Flowchart[] _flowcharts;

	private String _description;

	private long _id;

	private InteractionPoint[] _interactionPoints;

	private String _name;

	private Strategy[] _strategies;
}
