/*
 * Copies one Log4j event into immutable fields, adding the runtime instance name and the request
 * URL, so the entry can be read after the event itself is gone. Every value is fixed in the
 * constructor, and the getters only return it.
 */
package com.pridaria.interact.logging;

import com.pridaria.interact.api.filter.PerformanceStatFilter;
import com.pridaria.interact.runtime.InteractServletContext;

import java.sql.Timestamp;

import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.LogEvent;

public class LogEntry {
	private final Timestamp logTime;
	private final String instance;
	private final String url;
	private final String thread;
	private final String logger;
	private final String level;
	private final String sessionId;
	private final String message;
	private final String stackTrace;
	
	public LogEntry(LogEvent evt) {
		this.logTime = new Timestamp(evt.getTimeMillis());
		this.instance = InteractServletContext.RUN_TIME_INSTANCE_NAME;
		// Read when the entry is built, so it holds whatever getUrl reports on the constructing
		// thread at that moment.
		this.url = PerformanceStatFilter.getUrl();
		this.thread = evt.getThreadName();
		this.logger =	evt.getLoggerName();
		this.level = evt.getLevel().name();
		Marker marker = evt.getMarker();
		// Only a LogMarker gives a session id, taken from its name; any other marker, or none,
		// leaves the id null.
		if(marker instanceof LogMarker) {
			sessionId = ((LogMarker)marker).getName();
		}else {
			sessionId = null;
		}
		this.message = evt.getMessage().getFormattedMessage();
		Throwable t = evt.getThrown();
		if(t != null) {
			StringBuilder st = new StringBuilder();
			String exMsg = t.getLocalizedMessage();
			// Starts with the exception's localized message, or with its class name when that
			// message is null.
			st.append(exMsg == null ? t.getClass().getName() : exMsg);
			if(t.getStackTrace() != null) {
				for(StackTraceElement e : t.getStackTrace()) {
					// Each frame adds a line such as "\n\tcom.x.Foo.bar (Foo.java:42)"; a missing
					// file name appears as "null". Only the frames of the top throwable are
					// written, and its causes are not followed.
					st.append("\n\t").append(e.getClassName()).append(".").append(e.getMethodName()).append(" (").append(e.getFileName()).append(":").append(e.getLineNumber()).append(")");
				}
			}
			this.stackTrace = st.toString();
		}else {
			stackTrace = null;
		}
	}
	public Timestamp getLogTime() {
		return logTime;
	}
	public String getInstance() {
		return instance;
	}
	public String getUrl() {
		return url;
	}
	public String getThread() {
		return thread;
	}
	public String getLogger() {
		return logger;
	}
	public String getLevel() {
		return level;
	}
	public String getSessionId() {
		return sessionId;
	}
	public String getMessage() {
		return message;
	}
	public String getStackTrace() {
		return stackTrace;
	}
	
	
}
