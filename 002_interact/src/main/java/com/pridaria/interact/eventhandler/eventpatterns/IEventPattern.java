/*
 * Declares what every event pattern exposes: its identity, whether it is enabled, a remote link,
 * its conditional actions and attributes, and an evaluate step that checks an event context
 * against a pattern state.
 */
package com.pridaria.interact.eventhandler.eventpatterns;

import com.pridaria.interact.eventhandler.EventHandlingContext;
import com.pridaria.interact.eventhandler.eventactions.ConditionalEventAction;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternState;

import java.util.List;
import java.util.Map;

public interface IEventPattern {
	long getId();
	String getName();
	boolean isEnabled();
	boolean isEvaluateSynchronously();
	
	boolean isRemotePattern();
	String getRemoteId();
	
	List<ConditionalEventAction> getActions();
	Map<String, Object> getAttributes();
	/**
	 * An inactive result (EXPIRED, DISABLED or FUTURE) means the state can't be used as is.
	 */
	EventPatternStatus evaluate(EventHandlingContext context, PatternState state);
}
