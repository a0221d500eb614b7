/*
 * JSON key names for reset definitions and event action details; package-private, so only code in
 * the reset package reads them.
 */
package com.pridaria.interact.eventhandler.eventpatterns.state.reset;

public class EventPatternResetConstants {
	static final String RESET_INTERVAL_TYPE = "intervalType";
	static final String RESET_INTERVAL = "interval";
	static final String START_TIME = "startTime";
	static final String EVENTS = "events";
	static final String EVENT_ID = "eid";
	static final String PARAMETERS = "param";
	static final String NAME = "n";
	static final String VALUE = "v";
	static final String TYPE = "t";
	/**
	 * The same "ep" and "pid" keys that EventPatternResetAction parses from action details.
	 */
	static final String EVENT_PATTERNS = "ep";
	static final String EVENT_PATTERN_ID = "pid";
	
	static final String RESET_ID = "id";
	static final String RESET_TYPE = "t";
	static final String RESET_CRITERIA = "c";
}
