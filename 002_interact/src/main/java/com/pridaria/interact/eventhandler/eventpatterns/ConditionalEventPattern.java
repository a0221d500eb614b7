package com.pridaria.interact.eventhandler.eventpatterns;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.eventhandler.EventHandlingContext;
import com.pridaria.interact.eventhandler.ICondition;
import com.pridaria.interact.eventhandler.SimpleCondition;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternState;

import java.util.Map;

/**
 * Represents an {@link IEventPattern} that is conditional on an {@link ICondition}. 
 * 
 */
public class ConditionalEventPattern {

	private final ICondition condition;
	private final IEventPattern pattern;

	/**
	 * Creates an instance based on a condition and an event pattern. If 
	 * the specified condition is null, then a {@link SimpleCondition} is automatically
	 * added as the condition.
	 * 
	 * @param condition The {@link ICondition} that this pattern must meet in order to be evaluated
	 * @param pattern The {@link IEventPattern} object represented by this
	 */
	public ConditionalEventPattern(ICondition condition, IEventPattern pattern){
		// A null condition is replaced here, so the null checks further down in this class do not
		// fire for instances built through this constructor.
		this.condition = condition == null ? new SimpleCondition(null) : condition;
		this.pattern = pattern;
	}

	public ICondition getCondition(){
		return condition;
	}

	public IEventPattern getPattern(){
		return pattern;
	}

	/**
	 * Checks if the condition of this pattern is met by the specified {@link EventHandlingContext}.
	 * 
	 * @param context The {@link EventHandlingContext} to evaluate
	 * @return True if the condition is met, false otherwise
	 */
	public boolean isConditionMet(EventHandlingContext context){
		Map<String, Object> parameters = context.getParameters();
		// The condition sees only the context's parameter map, not the context itself.
		boolean conditionMet = condition == null ? true : condition.evaluate(parameters);
		
		return conditionMet;
	}

	/**
	 * Evaluates the pattern in the specified {@link EventHandlingContext}
	 * 
	 * @param context The {@link EventHandlingContext} to evaluate
	 * @param state The {@link PatternState} of the pattern
	 * 
	 * @return {@link EventPatternStatus} indicating the outcome of the evaluation.
	 * @throws SystemException
	 */
	public EventPatternStatus evaluate(EventHandlingContext context, PatternState state) throws SystemException{
		// Throws NullPointerException when the wrapped pattern is null.
		return this.pattern.evaluate(context, state);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only the pattern id, cast to int, so ids that differ only in their high 32 bits
		// share a bucket; equal objects still hash the same.
		result = prime * result + ((pattern == null) ? 0 : (int)pattern.getId());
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
		ConditionalEventPattern other = (ConditionalEventPattern) obj;
		if (condition == null) {
			if (other.condition != null)
				return false;
		} else if (!condition.equals(other.condition))
			return false;
		// Two null patterns are equal; a null and a non-null pattern are not.
		if (pattern == null || other.pattern == null)
			return pattern == other.pattern;
	
		// Patterns are compared by id only, so two instances with the same id and condition are
		// equal even if their actions differ.
		return (pattern.getId() == other.pattern.getId());
	}
	
	@Override
	public String toString(){
		String patternDump = pattern == null ? "pattern=null" : String.format("patternId=%d  patternName=%s  isEnabled=%b  patternRemoteId=%s", pattern.getId(), pattern.getName(), pattern.isEnabled(), pattern.getRemoteId());
		// Calls getId on the condition.
		String conditionDump = condition == null ? "condition=null" : String.format("conditionId=%d", condition.getId());
		return String.format("[ConditionalEventPattern:  %s  %s]", patternDump, conditionDump);
		
	}
}
