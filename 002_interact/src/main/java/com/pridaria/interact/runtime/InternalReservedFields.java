package com.pridaria.interact.runtime;

/**
 * The interact root session has special data fields. This provides some constants to identify them.
 */
public enum InternalReservedFields {
	/**
	 * A boolean value controls whether or not we care about this session for logging.
	 */
	SeparateSessionLog,

	/**
	 * A boolean value controls whether or not the API calls represent actual usage or they are simulations. No stats will be updated in this mode. However, API
	 * stats will still be logged.
	 */
	IsSimulation,

	/**
	 * <p>A boolean value controls whether or not we re-use existing pattern states as basis for continuing evaluation.</p>
	 *
	 * <p>In typical interact sessions, we consider what previous pattern states were evaluated in the past, and the current session event.</p>
	 *
	 * <p>But sometimes we do not want to consider past history, using this variable will instruct the runtime to disregard existing pattern states
	 * for this evaluation.</p>
	 */
	ReuseExistingPatternStates
}
