/*
 * Collects log output from the root logger into named in-memory text buffers that can be started
 * and stopped on demand. A caller fills a CapturerDefinition with a name, filters and a layout
 * pattern and passes it to startCapture, which builds a Capturer: a writer appender on a
 * StringWriter, registered with the Log4j configuration and attached to the root logger.
 * stopCapture later stops that appender, detaches it and returns the text it gathered. Active
 * capturers live in one static map keyed by name, and the synchronized static methods guard it.
 * getUniqueName helps choose a free name, and the two filter factories limit capture by session
 * thread name or by minimum level.
 */
package com.pridaria.interact.logging;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.core.filter.LevelRangeFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class LogCapture {

	/**
	 * Writes the date, the level padded to five characters, the thread name in brackets, the
	 * logger name, the nested diagnostic context, then the message and a line break.
	 */
	public static final String DefaultLayoutPattern = "%d %-5p [%t]  %c %x - %m%n";

	private static class Capturer {
		private WriterAppender capturerAppender;
		private StringWriter capturerLogWriter;
		private Configuration config;
		private final String name;

		public Capturer(String newName, String pattern) {
			this.name = newName;
			capturerLogWriter = new StringWriter();
			LoggerContext context = (LoggerContext) LogManager.getContext(false);
			config = context.getConfiguration();
			PatternLayout layoutPattern = PatternLayout.createLayout(pattern, null, config, null, null, false, false, null, null);

			// The appender carries the capturer name, which is the key stopCapture later uses to
			// find it in the configuration's appenders.
			capturerAppender = 
					WriterAppender.createAppender(layoutPattern, null, capturerLogWriter, name, true, true);
			// Registering with the configuration as well as the root logger lets stopCapture look
			// the appender up by name; updateLoggers pushes the change out to loggers that already
			// exist.
			config.addAppender(capturerAppender);
			context.getRootLogger().addAppender(capturerAppender);
			context.updateLoggers();
		}
		
		public void addFilter(Filter toAdd) {
			capturerAppender.addFilter(toAdd);
		}
		
		public void startCapture() {
			capturerAppender.start();
		}
		
		public void stopCapture() {
			capturerAppender.stop();
		}
		
		public String getLog() {
			return capturerLogWriter.toString();
		}

	}


	/**
	 * Holds only capturers that are currently running, keyed by capturer name; only the
	 * synchronized static methods read or change it.
	 */
	private static HashMap<String, Capturer> capturers = new HashMap<String, Capturer>();


	public static class CapturerDefinition {

		private String capturerName;
		private List<Filter> filters;
		private String layoutPattern;
		
		public CapturerDefinition(String name) {
			this.capturerName = name;
			filters = new LinkedList<Filter>();
			layoutPattern = DefaultLayoutPattern;
		}

		public String getCapturerName() {
			return capturerName;
		}

		public void setCapturerName(String capturerName) {
			this.capturerName = capturerName;
		}

		public List<Filter> getFilters() {
			return filters;
		}

		public void setFilters(List<Filter> filters) {
			this.filters = filters;
		}

		public void addFilter(Filter toAdd) {
			if(toAdd != null)
				filters.add(toAdd);
		}

		public String getLayoutPattern() {
			return layoutPattern;
		}

		public void setLayoutPattern(String layoutPattern) {
			this.layoutPattern = layoutPattern;
		}



	}

	public synchronized static boolean startCapture(CapturerDefinition capDef) {
		// A name already in use is refused with false and nothing is changed, so two captures
		// never share one name.
		if(capturers.containsKey(capDef.capturerName)) {
			return false;
		}
		Capturer capturer = new Capturer(capDef.capturerName, capDef.layoutPattern);
		// Filters are attached before the appender is started on the next lines.
		for(Filter f : capDef.filters) {
			capturer.addFilter(f);
		}
		capturers.put(capDef.capturerName, capturer);
		capturer.startCapture();
		return true;
	}

	public synchronized static  String stopCapture(String capturerName) {
		// The name must belong to a running capturer; otherwise get returns null and the call
		// throws NullPointerException before anything is removed.
		Capturer cap = capturers.get(capturerName);
		cap.stopCapture();
		// The text is read after stop, so it holds every line written while the appender ran.
		String log = cap.getLog();
		capturers.remove(capturerName);
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Configuration config = context.getConfiguration();
		Appender simAppender = config.getAppenders().remove(capturerName);
		context.getRootLogger().removeAppender(simAppender);
		context.updateLoggers();
		return log;
	}
	
	public static synchronized String getUniqueName(String baseName) {
		String uniqueNameCandidate = baseName;
		// Returns baseName unchanged if it is free; otherwise appends a random UUID to it until
		// the result is unused. The name is not reserved, so startCapture can still return false
		// if another caller takes it first.
		while(capturers.containsKey(uniqueNameCandidate)) {
			uniqueNameCandidate = baseName+UUID.randomUUID().toString();
		}
		return uniqueNameCandidate;
	}

	public static Filter getLog4jFilterForSession(String sessionID) {
		// Matches only events logged on a thread whose name holds "[SessionID:<id>:", as the API
		// worker names its threads; events that do not match are denied.
		String stringToMatch = "[SessionID:"+sessionID+":";

		return new AbstractFilter(Filter.Result.ACCEPT, Filter.Result.DENY) {
			@Override
			public Result filter(LogEvent event) {
				return event.getThreadName().contains(stringToMatch) ? onMatch : onMismatch;
			}
		};

	}

	/**
	 * Log4j ranges run from the most severe bound to the least severe one, so the range OFF..min
	 * accepts events at min or more severe.
	 */
	public static Filter getFilterForMinLevel(Level min) {
		// For example, min = WARN accepts WARN, ERROR and FATAL events and denies INFO, DEBUG and
		// TRACE.
		LevelRangeFilter filter = LevelRangeFilter.createFilter(Level.OFF, min, Filter.Result.ACCEPT, Filter.Result.DENY);
		return filter;
	}

}
