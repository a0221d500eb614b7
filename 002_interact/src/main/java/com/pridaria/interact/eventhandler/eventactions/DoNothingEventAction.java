package com.pridaria.interact.eventhandler.eventactions;

import com.pridaria.interact.eventhandler.EventHandlingContext;
import com.pridaria.interact.logging.InteractLogger;

/**
 * This is a place holder for the event invokers for events actions.
 *
 */
public class DoNothingEventAction extends BaseEventAction
{
	/**
	 * The logger used to write information, warning and error messages
	 */
	private static final InteractLogger _logger = InteractLogger.getLogger(DoNothingEventAction.class);

	private long id;
	private String eventName;
	
	/**
	 * The constructor, passing the name to the parent.
	 * @param id
	 * @param eventName
	 */
	public DoNothingEventAction(final long id, final String eventName)
	{
		// Every instance shares this fixed name. The id and event name appear only in the log
		// line.
		super("DoNothingAction");
		this.id = id;
		this.eventName = eventName;
	} // constructor

	/**
	 * 
	 * @see com.pridaria.interact.eventhandler.eventactions.IEventAction#invoke( com.pridaria.interact.eventhandler.EventHandlingContext)
	 */
	@Override
	public Object invoke(final EventHandlingContext context)
	{
		_logger.info("Event Action <"+getName()+"> with original actionId="+id+" was invoked as a result of event/pattern <"+eventName+">");
		// Returns null, so ActionInvoker infers no events from this action.
		return null;
	}
}
