package com.pridaria.interact.eventhandler.eventpatterns.offersuppression;

import com.pridaria.interact.eventhandler.ICondition;
import com.pridaria.interact.runtime.types.EventActionEnum;

import java.util.Map;

/**
 * A condition to evaluate particular actions for an offer
 */
public class OfferSuppressionCondition implements ICondition {
	
	/**
	 * A null responseType matches any response type. evaluate compares it ignoring case, but
	 * equals and hashCode compare it exactly, so two conditions whose types differ only in case
	 * are distinct yet match the same events.
	 */
	private final String responseType;
	private final EventActionEnum expectedAction;
	
	/**
	 * Creates a new instance
	 * @param responseType The responseType to match in the Trigger event.
	 * <code>null</code> means treating any action as a match.
	 * @param expectedAction the action to match
	 */
	public OfferSuppressionCondition(String responseType, EventActionEnum expectedAction) {
		this.responseType = responseType;
		this.expectedAction = expectedAction;
	}

	@Override
	public int getId() {
		// The id comes from hashCode, so equal conditions share an id. Distinct conditions can
		// also collide.
		return hashCode();
	}

	@Override
	public boolean evaluate(Map<String, Object> parameters) {
		// Only trigger events count. A missing flag or a non-Boolean value never matches.
		Object obj = parameters.get("Internal_TriggerAction");
		if (!Boolean.TRUE.equals(obj))
			return false;
		obj = parameters.get("Internal_BaseEventType");
		// Identity comparison is enough for an enum constant. A null expectedAction matches only
		// when the base event type is absent or null.
		if (obj != expectedAction)
			return false;
		if (responseType == null)
			return true; //EventPresence identified; responseType is any
		// A non-String value here throws ClassCastException. A missing code with a non-null
		// responseType gives false.
		String actRespType = (String) parameters.get("UACIResponseTypeCode");
		return responseType.equalsIgnoreCase(actRespType);
	}

	/**
	 * Get the Response type to evaluate
	 * @return <code>null</code> if any Response is to match, a specific Response type otherwise
	 */
	public String getResponseType() {
		return responseType;
	}

	/**
	 * Get the action to evaluate
	 * @return the EventActionEnum associated with this condition
	 */
	public EventActionEnum getExpectedAction() {
		return expectedAction;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((expectedAction == null) ? 0 : expectedAction.hashCode());
		result = prime * result
				+ ((responseType == null) ? 0 : responseType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OfferSuppressionCondition other = (OfferSuppressionCondition) obj;
		if (expectedAction != other.expectedAction)
			return false;
		if (responseType == null) {
			if (other.responseType != null)
				return false;
		} else if (!responseType.equals(other.responseType))
			return false;
		return true;
	}

}
