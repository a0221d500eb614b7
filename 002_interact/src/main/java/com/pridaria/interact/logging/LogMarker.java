package com.pridaria.interact.logging;

import org.apache.logging.log4j.MarkerManager;

/**
 * Log4j marker carrying the session ID of a log message; LogEntry reads it back through getName.
 * Made per message instead of through MarkerManager, so session IDs are not registered in
 * Log4j's global marker table for the life of the JVM.
 */
public class LogMarker extends MarkerManager.Log4jMarker {

	private static final long serialVersionUID = 2203418733652931784L;

	public LogMarker(String sessionId) {
		// The session ID becomes the marker's name, and getName returns it unchanged.
		super(sessionId);
	}
}
