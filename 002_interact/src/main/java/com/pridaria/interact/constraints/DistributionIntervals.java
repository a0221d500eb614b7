package com.pridaria.interact.constraints;

import java.util.Calendar;
import java.util.Date;

public class DistributionIntervals
{
	/**
	 * Interval types. Per Hour, Per Day, Per 7 Days and Per 30 Days count the whole periods elapsed since the start time:
	 * 
	 * Per Hour    Factor :: 60 * 60 * 1000
	 * 
	 * Per Day     Factor :: 24 * 60 * 60 * 1000
	 * 
	 * Per 7 Days  Factor :: 7 * 24 * 3600 * 1000
	 * 
	 * Per 30 Days Factor :: 30 * 24 * 3600 * 1000
	 * 
	 * Per Calendar Month is year * 100 + month of the current time.
	 */
	public static final int BY_HOUR = 1;
	public static final int BY_DAY = 2;
	public static final int BY_7DAYS = 3;
	public static final int BY_30DAYS = 4;
	public static final int BY_MONTH = 5;

	public static final long BY_HOUR_FACTOR = 3600000L;
	public static final long BY_DAY_FACTOR = 86400000L;
	public static final long BY_7DAYS_FACTOR = 604800000L;
	public static final long BY_30DAYS_FACTOR = 2592000000L;

	/**
	 * The cases use the literals 1..5, so they must stay in step with the BY_* constants. Elapsed
	 * periods are whole and truncated: 90 minutes with BY_HOUR gives 1. An unknown type gives 0,
	 * and a start after now gives a negative count.
	 */
	public static int calculateInterval(int distributionIntervalType, Date startTime, Date now)
	{
		long timeSinceStartTime = now.getTime() - startTime.getTime();
		int result = 0;
		switch (distributionIntervalType)
		{
			case 1:
				result = (int) (timeSinceStartTime / BY_HOUR_FACTOR);
				break;
			case 2:
				result = (int) (timeSinceStartTime / BY_DAY_FACTOR);
				break;
			case 3:
				result = (int) (timeSinceStartTime / BY_7DAYS_FACTOR);
				break;
			case 4:
				result = (int) (timeSinceStartTime / BY_30DAYS_FACTOR);
				break;
			// Not elapsed periods but a key for the calendar month, using the zero-based
			// Calendar.MONTH in the default time zone: March 2024 gives 202402.
			case 5:
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(now);
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				result = (year * 100) + month;
				break;
		}
		return result;

	}

	/**
	 * The interval type is ignored; only the two interval values are compared.
	 */
	public static boolean hasIntervalChanged(int intervalType, int newInterval, int oldInterval)
	{
		if (newInterval != oldInterval)
			return true;

		return false;
	}

	public static String convertToString(int intervalType)
	{
		switch (intervalType)
		{
			case BY_HOUR:
				return "Per Hour";
			case BY_DAY:
				return "Per Day";
			case BY_7DAYS:
				return "Per 7 Days";
			case BY_30DAYS:
				return "Per 30 Days";
			case BY_MONTH:
				return "Per Calendar Month";
		}
		return "unrecognized intervalType";
	}
}
