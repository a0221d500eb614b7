package com.pridaria.interact.logging;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.Level;

/**
 * Wraps the standard Log4j levels plus custom CFS levels, which sit just above FATAL in severity.
 */
public enum LogLevel {
	
	/** Special level that can be used to turn off logging. */
	OFF(Level.OFF),

	/**
	 * The <code>Level</code> designed to provide the finest granularity when logging.
	 * 
	 * This level is initialized to <code>600</code>.
	 */
	TRACE(Level.TRACE),

	/**
	 * The <code>Level</code> designed to provide fine-grained information that can be used to to debug an application.
	 * 
	 * This level is initialized to <code>500</code>.
	 */
	DEBUG(Level.DEBUG),

	/**
	 * The <code>Level</code> designed to provide info that highlights the progress of the application at a coarse-grained level.
	 * 
	 * This level is initialized to <code>400</code>.
	 */
	INFO(Level.INFO),

	/**
	 * The <code>Level</code> used to indicate that an application has encountered a potential error.
	 * 
	 * This level is initialized to <code>300</code>.
	 */
	WARN(Level.WARN),

	/**
	 * The <code>Level</code> used to indicate that an application has encountered a serious error.
	 * 
	 * This level is initialized to <code>200</code>.
	 */
	ERROR(Level.ERROR),

	/**
	 * The <code>Level</code> used to indicate that an application has encountered a condition that warrants immediate termination.
	 * 
	 * This level is initialized to <code>100</code>.
	 */
	FATAL(Level.FATAL),
	
	
	/**
	 * The <code>Level</code> designed to provide the finest granularity when logging.
	 * 
	 * This level is initialized to (FATAL+10) <code>110</code>.
	 */
	CFS_TRACE(Level.forName("CFS TRACE", Level.FATAL.intLevel()+10)),

	/**
	 * The <code>Level</code> designed to provide fine-grained information that can be used to to debug an application.
	 * 
	 * This level is initialized to (FATAL+11) <code>111</code>.
	 */
	CFS_DEBUG(Level.forName("CFS DEBUG", Level.FATAL.intLevel()+11)),

	/**
	 * The <code>Level</code> designed to provide info that highlights the progress of the application at a coarse-grained level.
	 * 
	 * This level is initialized to (FATAL+12) <code>112</code>.
	 */
	CFS_INFO(Level.forName("CFS INFO", Level.FATAL.intLevel()+12)),

	/**
	 * The <code>Level</code> used to indicate that an application has encountered a potential error.
	 * 
	 * This level is initialized to (FATAL+13) <code>113</code>.
	 */
	CFS_WARN(Level.forName("CFS WARN", Level.FATAL.intLevel()+13)),

	/**
	 * The <code>Level</code> used to indicate that an application has encountered a serious error.
	 * 
	 * This level is initialized to (FATAL+14) <code>114</code>.
	 */
	CFS_ERROR(Level.forName("CFS ERROR", Level.FATAL.intLevel()+14)),

	/**
	 * The <code>Level</code> used to indicate that an application has encountered a condition that warrants immediate termination.
	 * 
	 * This level is initialized to (FATAL+15) <code>115</code>.
	 */
	CFS_FATAL(Level.forName("CFS FATAL", Level.FATAL.intLevel()+15));


	

	private final Level rawLevel;
	
	/**
	 * Lookup by name ignores case, so "debug" and "DEBUG" both map to DEBUG.
	 */
	private static Map<String,LogLevel> lvlsByName = new TreeMap<String,LogLevel>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Keyed by integer severity; two constants with the same severity would leave only the later
	 * one in the map.
	 */
	private static Map<Integer,LogLevel> lvlsBySeverity = new HashMap<Integer,LogLevel>();
	static {
		// The static block runs after every constant exists, so values() is complete here.
		for(LogLevel lvl : LogLevel.values()) {
			lvlsByName.put(lvl.name(), lvl);
			lvlsBySeverity.put(lvl.intLevel(), lvl);
		}
	}
	
	LogLevel(Level rawLevel) {
		this.rawLevel = rawLevel;
	}
	
	Level getRawLevel() {
		return this.rawLevel;
	}
	
	public int intLevel() {
		return rawLevel.intLevel();
	}
	
	/**
	 * Returns null when no constant has exactly this severity.
	 */
	public static LogLevel getLevel(int levelSeverity) {
		return lvlsBySeverity.get(levelSeverity);
	}
	
	/**
	 * Uses the enum name, such as "CFS_DEBUG" with an underscore, not the Log4j name "CFS DEBUG";
	 * returns null when nothing matches.
	 */
	public static LogLevel getLevel(String levelName) {
		return lvlsByName.get(levelName);
	}
}
