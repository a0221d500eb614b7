/*
 * A pattern that is always enabled, always evaluated synchronously and always reports
 * CONDITION_MET, so the actions it is given are eligible to run on every evaluation. It has a
 * fixed id and name, carries no attributes and is not remote.
 */
package com.pridaria.interact.eventhandler.eventpatterns;

import com.pridaria.interact.eventhandler.EventHandlingContext;
import com.pridaria.interact.eventhandler.eventactions.ConditionalEventAction;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternState;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A dummy {@link IEventPattern} whose evaluation always reports the condition as met,
 * so that its actions are always eligible for execution.
 * 
 */
public final class DummyEventPattern extends BaseEventPattern implements IStatelessEventPattern {

	public static final Long ID = Long.valueOf(0);
	public static final String NAME = "DummyEventPattern";
	public static final Date LAST_UPDATE_TIME = new Date(0);
	
	public DummyEventPattern(List<ConditionalEventAction> actions){
		// Passes enabled=true and synchronous=true; ID is unboxed to the long id.
		super(true, actions, ID, NAME, true);
	}

	@Override
	public EventPatternStatus evaluate(EventHandlingContext context, PatternState state) {
		// Ignores both context and state, so neither is read.
		return EventPatternStatus.CONDITION_MET;
	}

	@Override
	public Map<String, Object> getAttributes() {
		return null;
	}

	@Override
	public boolean isRemotePattern() {
		return false;
	}

	@Override
	public String getRemoteId() {
		return "";
	}
}
