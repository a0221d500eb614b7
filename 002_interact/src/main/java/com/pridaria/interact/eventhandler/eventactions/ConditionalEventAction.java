package com.pridaria.interact.eventhandler.eventactions;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.eventhandler.EventHandlingContext;
import com.pridaria.interact.eventhandler.ICondition;

import java.util.Map;

/**
 * Container holding an {@link IEventAction} implementation together with a
 * condition that must evaluate to true before
 * the action's invoke method is called
 */
public class ConditionalEventAction {

	private final ICondition condition;
	private final IEventAction action;
	private boolean synchronous;
	
	/**
	 * @param condition
	 * @param action
	 * @param synchronous
	 */
	public ConditionalEventAction(ICondition condition, IEventAction action, boolean synchronous) {
		this.condition = condition;
		this.action = action;
		this.synchronous = synchronous;
	}

	/**
	 * @return the name of the action implementation
	 */
	public String getName() {
		return action.getName();
	}

	/**
	 * @return true if this conditional action should be fired 
	 * synchronously with the triggering event and service call
	 */
	public boolean isEvaluateSynchronously()	{
		return synchronous;
	}

	/**
	 * @return the condition
	 */
	public ICondition getCondition() {
		return condition;
	}

	/**
	 * @return the action
	 */
	public IEventAction getAction() {
		return action;
	}

	/**
	 * Calls the {@link IEventAction#invoke(EventHandlingContext)} method on the
	 * wrapped action if the condition is absent or met.
	 * 
	 * @param context
	 * @return the result of invoking the action, or null if the condition is not met
	 * @throws SystemException
	 */
	public Object invoke(EventHandlingContext context) throws SystemException {
		Map<String, Object> parameters = context.getParameters();
		// A null condition counts as met; the condition sees only the context parameters.
		boolean conditionMet = condition == null ? true : condition.evaluate(parameters);
		// Null here is indistinguishable from an action that itself returned null.
		if(!conditionMet) return null;
		return action.invoke(context);
	}
}
