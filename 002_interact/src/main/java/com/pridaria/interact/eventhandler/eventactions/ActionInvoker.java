package com.pridaria.interact.eventhandler.eventactions;

import com.pridaria.interact.api.AdvisoryMessageCodes;
import com.pridaria.interact.api.AdvisoryMessageCodesUtil;
import com.pridaria.interact.api.AdvisoryMessageUtil;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.eventhandler.EventHandler;
import com.pridaria.interact.eventhandler.EventHandlingContext;
import com.pridaria.interact.eventhandler.eventpatterns.PatternEvaluator;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IInteractSession;

import java.util.Collection;

/**
 * This class is responsible for invoking an action.
 */
public class ActionInvoker implements Runnable
{
	private static InteractLogger logger = InteractLogger.getLogger(ActionInvoker.class);
	/**
	 * Read once from a system property at class load. The setters below change it for every
	 * invoker in the process.
	 */
	private static boolean widthFirst = Boolean.getBoolean("com.ibm.interact.events.widthFirst");
	
	/**
	 * Set the invoker to process the events triggered as a result of an action (inferred events) by
	 * appending them to the current pattern evaluation process. This is called "width first" becuase the inferred
	 * events are processed after the remaining subscriptions of the source pattern.
	 */	
	public static void setWidthFirst()
	{
		widthFirst = true;
	} // setWidthFirst()
	
	/**
	 * Set the invoker to process the events triggered as a result of an action as part of the execution of the action. 
	 * This is called "depth first" becuase it executes the inferred events asociated to the event before continuing
	 * with the remaining of the source event or pattern evaluation.
	 */	
	public static void setDepthFirst()
	{
		widthFirst = false;
	} // setDepthFirst()	
	
	private EventHandlingContext context;
	private ConditionalEventAction action;
	
	/**
	 * 
	 * @param context the context, copied for further processing
	 * @param action the action to invoke
	 */
	public ActionInvoker(final EventHandlingContext context, final ConditionalEventAction action)
	{
		// Works on a copy, so parameters the action adds do not leak into the caller's context.
		this.context = context.createCopyForFurtherProcessing();
		this.action = action;
	} // constructor
	
	/**
	 * Invoke the run method of the action
	 */
	@Override
	public void run()
	{
		// With no evaluator, inferred events are always handled at once, whichever mode is set.
		invoke(null);
	} // run()
	
	/**
	 * Invoke the run method of the action.
	 * 
	 * @param patternEvaluator the evaluator that receives inferred events, may be null
	 */
	public void invoke(final PatternEvaluator patternEvaluator)
	{
		IInteractSession session = context.getSession();
		AdvisoryMessageUtil messages = context.getMessages(patternEvaluator);
		
		try
		{
			Object retValue = action.invoke(context);
			
			// An action may return one handler or a collection of them. Other elements and other
			// return values are ignored.
			if(retValue instanceof EventHandler)
			{
				handleInferredEvent(patternEvaluator, (EventHandler) retValue);
			}
			else if (retValue instanceof Collection) 
			{
			    for (Object o : (Collection) retValue) {
			        if (o instanceof EventHandler) {
			            handleInferredEvent(patternEvaluator, (EventHandler) o);
			        }
			    }
			}
		} // try
		catch(Exception e)
		{
			String message = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.ERROR_TRYING_TO_EXECUTE_ASSOCIATED_ACTION, action.getName(), session instanceof InteractSession ? ((InteractSession) session).getId() : "N/A");
			logger.error(message, e);
			if(messages != null) 
			{
				messages.addAdvisoryMessage(Response.STATUS_ERROR, AdvisoryMessageCodes.ERROR_TRYING_TO_EXECUTE_ASSOCIATED_ACTION, message, e.getMessage());
			}
		} // catch
	} // invoke
	
	/**
	 * 
	 * @param patternEvaluator the evaluator that receives the event in width first mode, may be null
	 * @param event the inferred event
	 */
	public void handleInferredEvent(final PatternEvaluator patternEvaluator, final EventHandler event)
	{
		if(widthFirst)
		{
			// Width-first mode falls back to immediate handling when there is no evaluator to
			// queue the event on.
			if(patternEvaluator != null)
				patternEvaluator.addInferredEvent(event);
			else
				event.handleEvent(null);
		} // if
		else event.handleEvent(null);
	} // handleInferredEvent()
	
	/**
	 * 
	 * @return the action to invoke.
	 */
	public ConditionalEventAction getAction()
	{
		return action;
	}
} // ActionInvoker
