package com.pridaria.interact.eventhandler.eventactions;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.eventhandler.EventHandlingContext;

/**
 * The interface implemented by all runnable actions associated with an event
 */
public interface IEventAction {
	/**
	 * @return the name of the action
	 */
	String getName();
	
	/**
	 * Invoke this event action.  Exceptions that occur within this method will not be handled.
	 * <br><br>
	 * If desired, inferred events can be returned as a single
	 * {@link com.pridaria.interact.eventhandler.EventHandler} or as a collection
	 * of them.
	 * 
	 * @return result of invoking the event action
	 * @throws SystemException
	 */
	Object invoke(EventHandlingContext context) throws SystemException;
}
