package com.pridaria.interact.eventhandler.eventpatterns;

import com.pridaria.interact.eventhandler.ICondition;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternState;

/**
 * An interface representing an event pattern that must be "persisted" via an {@link PatternState} implementation.
 * 
 */
public interface IStatefulEventPattern extends IEventPattern{
	
	/**
	 * Ids of the events whose occurrences this pattern counts.
	 */
	long[] getSubscribedEventIds();
	
	/**
	 * Gets the last known update time for this particular {@link EventPattern}
	 * 
	 * @return The last known update time for this particular {@link EventPattern} in milliseconds.
	 */
	long getLastUpdateTime();
	
	/**
	 * Gets the last known time when this {@link EventPattern} was compatible with its state snapshot prior to the last update.
	 * 
	 * @return the last known time when this {@link EventPattern} was compatible with its state snapshot prior to the last update.
	 */
	long getLastCompatibleTime();
	
	/**
	 * Tells whether a stored state can be used as is, must be updated, or must be discarded.
	 */
	PatternStateCompatibilityStatus getStateCompatibilityStatus(PatternState patternState);
	
	/**
	 * Increments the counter of occurrences of an event in this pattern
	 * 
	 * @param eventId The Event ID
	 * 
	 * @param state the {@link PatternState} that must be persisted
	 */
	void incrementEventCount(PatternState state, Long eventId, ICondition condition);
	
	
	/**
	 * Return the time, in milliseconds from 1970, when this event pattern becomes active.
	 * 
	 * @return the time, in milliseconds from 1970, when this event pattern becomes active
	 */
	long getStartTime();
	
	/**
	 * The time, in milliseconds from 1970, when this event pattern expires.
	 * @return the time, in milliseconds from 1970, when this event pattern expires
	 */
	long getEndTime();
	
	/**
	 * Gets the type of this {@link IStatefulEventPattern}
	 * 
	 * @return the type of this {@link IStatefulEventPattern}
	 */
	int getPatternType();
}
