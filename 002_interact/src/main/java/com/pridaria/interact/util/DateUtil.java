package com.pridaria.interact.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Helpers that store timestamps as longs whose digits are yyyyMMddHHmmssSSS, e.g. 2:05:09.123 PM
 * on 3 Jan 2020 becomes 20200103140509123.
 */
public final class DateUtil {

    public static final int MILLISECONDS_IN_A_MINUTE = 60000;

    private DateUtil() {
    }

    /**
     * Compares two date objects for equality, without going to so granular that subsecond
     * differences are obvious.  If both dates are Timestamp objects, then the subsecond times
     * are used.  If one is A Timestamp object, but the other is not, then the comparison is
     * done using formatted strings out to the nearest second.  If both dates are non-Timestamps,
     * then the comparison is done by treating the times as millisecond values.
     *
     * @param date1
     * @param date2
     * @return True if both dates are judged to be equivalent, or false if not
     */
    public static boolean roughlyEquals(Date date1, Date date2) {
        if (date1 == null)
            return date2 == null;
        else if (date2 == null)
            return false;
        else if ((date1 instanceof Timestamp && !(date2 instanceof Timestamp))
                || (date2 instanceof Timestamp && !(date1 instanceof Timestamp))) {
            /** 
             * If one of the dates is a Timestamp, and the other is not, then we need to compare them
             * using strings to get ignore the fractional millisecond part of the Timestamp.
             */
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            String date1String = df.format(date1);
            String date2String = df.format(date2);
            return date2String.equals(date1String);
         } else {
            // Timestamp.equals(Object) is false for a non-Timestamp, which is why the mixed case
            // is handled above.
            return date1.equals(date2);
         }
    }

    /**
     * One formatter per thread, because SimpleDateFormat is not thread-safe.
     */
    private static final ThreadLocal<SimpleDateFormat> _df = new ThreadLocal<SimpleDateFormat>() {

        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyyMMddHHmmssSSS");
        }
    };

    /**
     * @param dt
     * @return a long containing the digits in the specified date according to a 'yyyyMMddHHmmssSSS' format
     */
    public static long formatTimestamp(Date dt) {
        String tsStr = _df.get().format(dt);
        long ts = Long.parseLong(tsStr);
        return ts;
    }

    public static Date parseTimestamp(long ts) throws ParseException {
        // The value must have all 17 digits; the parse is lenient, so out-of-range fields roll
        // over instead of failing.
        String tsStr = String.valueOf(ts);
        Date dt = _df.get().parse(tsStr);
        return dt;
    }

    /**
     * Returns a long containing the current timestamp based on the current system time.
     *
     * @return a long containing the current timestamp based on the current system time
     */
    public static long getFormattedCurrentTimstamp() {
        return formatTimestamp(new Date());
    }

    public static long getDifferenceBetweenFormattedTimestamps(long ts1, long ts2) throws ParseException {
        // Always non-negative, in milliseconds, whatever the order of the arguments.
        return Math.abs(parseTimestamp(ts1).getTime() - parseTimestamp(ts2).getTime());
    }

    /**
     * Add the long amount of time to the long startTime based on the Calendar time unit
     *
     * @param startTime base time to add to in long containing format 'yyyyMMddHHmmssSSS'
     * @param timeUnit Calendar time unit
     * @param timeValue amount to add
     * @return the long based on the startTime and amount added to (using the 'yyyyMMddHHmmssSSS' format)
     */
    public static long add(long startTime, int timeUnit, int timeValue) {
        Date startDate = null;
        Calendar endDate = Calendar.getInstance();
        try {
            startDate = parseTimestamp(startTime);
            endDate.setTime(startDate);
            endDate.add(timeUnit, timeValue);
         } catch (ParseException e) {
            // On a parse failure the calendar keeps its initial value, so the current time is
            // returned with nothing added.
            e.printStackTrace();
         }

        return formatTimestamp(endDate.getTime());
    }

}
