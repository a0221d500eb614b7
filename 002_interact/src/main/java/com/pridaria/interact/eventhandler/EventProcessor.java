package com.pridaria.interact.eventhandler;

import com.pridaria.interact.api.AdvisoryMessageUtil;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.ResponseImpl;
import com.pridaria.interact.treatment.optimization.IInteractSession;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Processes an event handler using the specified handling context. Any inferred events that
 * were generated are also queued for processing. The processor continues in a loop until all
 * queued events have been handled, after which the Response object is updated with any
 * advisory messages.
 *
 */
public class EventProcessor 
{
	private ResponseImpl res;
	private AdvisoryMessageUtil messages;
	private Queue<EventHandler> eventQ;
	
	/** Constructor */
	public EventProcessor(ResponseImpl res, EventDefinition event, EventHandlingContext context)
	{
		this.res = res;
		this.eventQ = new LinkedList<EventHandler>();
		// Handlers are queued first in, first out, so inferred events run after the events that
		// were queued ahead of them.
		this.eventQ.offer(new EventHandler(context, event));
		// Passing this non-null processor ensures the shared message utility is always returned.
		this.messages = context.getMessages(this);		
	}
	
	/** Constructor */
	public EventProcessor(ResponseImpl res, EventDefinition event, IInteractSession session, NameValuePair[] parameters)
	{
		this.res = res;
		this.eventQ = new LinkedList<EventHandler>();
		EventHandlingContext context = new EventHandlingContext(session, parameters);
		context.setEventName(event.getName());
		this.eventQ.offer(new EventHandler(context, event));
		this.messages = context.getMessages(this);
	}
	
	/** Processes a set of events */
	public void process()
	{
		EventHandler event;
		// Handlers may append inferred events during handleEvent, so the loop continues until no
		// more are produced.
		while ((event = eventQ.poll()) != null)
		{
			event.handleEvent(this);
		}
		
		// Advisory messages are added once, after every queued handler has finished.
		if (messages != null && res != null)
			messages.addAdvisoryMessagesToResponse(res);
	}
	
	/** Adds inferred events to the queue for processing */
	public void addEvents(Queue<EventHandler> inferredEvents)
	{
		EventHandler evt;
		// Moves the handlers out of the given queue, leaving the source empty.
		while ((evt = inferredEvents.poll()) != null)
		{
			eventQ.add(evt);
		}
	}
		
	/** Returns messages associated with engine */
	public AdvisoryMessageUtil getMessages()
	{
		return this.messages;
	}
}
