package com.pridaria.interact.api;

import com.pridaria.interact.eventhandler.eventpatterns.state.PatternStatesForAudience;

import java.util.concurrent.Callable;

/**
 * Creates an empty PatternStatesForAudience object without loading any stored
 * event pattern states.
 *
 */
public class EventPatternStateCreator extends BasePatternStateLoader implements Callable<PatternStatesForAudience> {

	/**
	 * Loads nothing, so every pattern starts with an empty state.
	 */
	@Override
	public PatternStatesForAudience call() throws Exception 
	{
		return new PatternStatesForAudience( );
	}

}
