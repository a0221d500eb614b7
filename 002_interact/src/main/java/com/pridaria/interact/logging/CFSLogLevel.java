/*
 * Defines six extra log4j levels labelled "CFS ..." and converts strings or integers back into
 * them. Their values 50010 to 50015 lie above log4j's FATAL (50000), so any standard threshold up
 * to FATAL lets them through. Each toLevel overload checks the custom levels first and passes
 * anything else to log4j's Level.toLevel.
 */
package com.pridaria.interact.logging;

import org.apache.log4j.Level;

public class CFSLogLevel
	extends Level
{
	/**
	 * These must stay compile-time constants, because toLevel(int) uses them as switch case
	 * labels.
	 */
	public static final int CFS_TRACE_INT = 50010;
	public static final int CFS_DEBUG_INT = 50011;
	public static final int CFS_INFO_INT  = 50012;
	public static final int CFS_WARN_INT  = 50013;
	public static final int CFS_ERROR_INT = 50014;
	public static final int CFS_FATAL_INT = 50015;

	private static final String TRACE_LABEL = "CFS TRACE";
	private static final String DEBUG_LABEL = "CFS DEBUG";
	private static final String INFO_LABEL  = "CFS INFO";
	private static final String WARN_LABEL  = "CFS WARN";
	private static final String ERROR_LABEL = "CFS ERROR";
	private static final String FATAL_LABEL = "CFS FATAL";

	/**
	 * All six share syslog equivalent 7, so syslog output cannot tell them apart.
	 */
	public static final Level CFS_TRACE = new CFSLogLevel(CFS_TRACE_INT, TRACE_LABEL, 7);
	public static final Level CFS_DEBUG = new CFSLogLevel(CFS_DEBUG_INT, DEBUG_LABEL, 7);
	public static final Level CFS_INFO  = new CFSLogLevel(CFS_INFO_INT,  INFO_LABEL,  7);
	public static final Level CFS_WARN  = new CFSLogLevel(CFS_WARN_INT,  WARN_LABEL,  7);
	public static final Level CFS_ERROR = new CFSLogLevel(CFS_ERROR_INT, ERROR_LABEL, 7);
	public static final Level CFS_FATAL = new CFSLogLevel(CFS_FATAL_INT, FATAL_LABEL, 7);

	protected CFSLogLevel(int level, String levelStr, int syslogEquivalent)
	{
		super(level, levelStr, syslogEquivalent);
	}

	public static Level toLevel(String sArg, Level defaultLevel)
	{

		if(sArg == null)
		{
			//Do nothing...
		}
		else
		{
			// Only the input is upper-cased, so "cfs warn" yields CFS_WARN; the labels are already
			// upper case and keep their space.
			String upperSArg = sArg.toUpperCase();

			if (upperSArg.equals(TRACE_LABEL))
			{
				return CFS_TRACE;
			}
			else if(upperSArg.equals(DEBUG_LABEL))
			{
				return CFS_DEBUG;
			}
			else if(upperSArg.equals(INFO_LABEL))
			{
				return CFS_INFO;
			}
			else if(upperSArg.equals(WARN_LABEL))
			{
				return CFS_WARN;
			}
			else if(upperSArg.equals(ERROR_LABEL))
			{
				return CFS_ERROR;
			}
			else if(upperSArg.equals(FATAL_LABEL))
			{
				return CFS_FATAL;
			}
		}

		// Reached for null and for unmatched text; for example, "INFO" gives log4j's own INFO.
		return Level.toLevel(sArg, defaultLevel);
	}

	public static Level toLevel(int val, Level defaultLevel)
	{
		switch (val) {
		case CFS_TRACE_INT:
			return CFS_TRACE;
		case CFS_DEBUG_INT:
			return CFS_DEBUG;
		case CFS_INFO_INT:
			return CFS_INFO;
		case CFS_WARN_INT:
			return CFS_WARN;
		case CFS_ERROR_INT:
			return CFS_ERROR;
		case CFS_FATAL_INT:
			return CFS_FATAL;
		default:
			return Level.toLevel(val, defaultLevel);
		}
	}

	public static Level toLevel(int val)
	{
		// The fallback is log4j's standard DEBUG, not CFS_DEBUG.
		return toLevel(val, Level.DEBUG);
	}

	public static Level toLevel(String sArg)
	{
		return toLevel(sArg,Level.DEBUG);
	}



}
