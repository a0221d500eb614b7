package com.pridaria.interact.api;

import com.pridaria.interact.eventhandler.eventpatterns.state.PatternStatesForAudience;

import java.util.concurrent.Callable;

/**
 * Base task that supplies the pattern states for an audience.
 *
 */
public abstract class BasePatternStateLoader implements Callable<PatternStatesForAudience> 
{

	/**
	 * Subclasses override this to copy the messages they collected into the response.
	 */
	public void addAdvisoryMessages(ResponseImpl res)
	{
		// no messages by default
	}

}
