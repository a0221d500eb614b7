package com.pridaria.interact.eventhandler.eventactions;

import com.pridaria.interact.eventhandler.EventDefinition;
import com.pridaria.interact.eventhandler.EventHandler;
import com.pridaria.interact.eventhandler.EventHandlingContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Event Action implementation that is responsible for instantiating a set of events associated
 * to a pattern.
 *
 */
public class InferEventsAction implements IEventAction
{
	/**
	 * Events are instantiated in the order they were added.
	 */
	private List<EventDefinition> inferredEvents = new ArrayList<EventDefinition>();

	/**
	 * @see com.pridaria.interact.eventhandler.eventactions.IEventAction#getName()
	 */
	@Override
	public String getName()
	{
		return this.getClass().getSimpleName();
	}
	
	/**
	 * Add an inferred event to be executed
	 * @param inferredEvent
	 */
	public void addInferredEvent(final EventDefinition inferredEvent)
	{
		inferredEvents.add(inferredEvent);
	} // addInferredEvent			
	
	/**
	 * Create a handler for each inferred event
	 */
	@Override
	public Object invoke(final EventHandlingContext context)
	{
		List<EventHandler> handlers = new ArrayList<EventHandler>(inferredEvents.size());
		for(EventDefinition evt : inferredEvents)
		{
			// Each handler gets its own context copy, so inferred events do not share parameter
			// changes.
			handlers.add(new EventHandler(context.createCopyForFurtherProcessing(), evt));
		}
		return handlers;
	} // invoke()
} // class InferEventsAction
