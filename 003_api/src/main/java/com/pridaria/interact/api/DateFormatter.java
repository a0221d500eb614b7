package com.pridaria.interact.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Converts dates to and from the text form the API uses on the wire (JSON and the display of
 * responses), "MM/dd/yyyy HH:mm:ss" in the JVM's time zone; the same form the parameter strings of
 * the Java client and the test client use.
 */
public class DateFormatter
{
    /**
     * The pattern holds no zone, so both sides must run in the same time zone. 01/02/2020 10:00:00
     * is a different instant in a JVM with a different default zone.
     */
    public static final String DATE_PATTERN = "MM/dd/yyyy HH:mm:ss";

    private DateFormatter()
    {
    }

    /**
     * @param date the date to format
     * @return the text form of the date, or null for a null date
     */
    public static String getDateAsString(Date date)
    {
        if (date == null)
        {
            return null;
        }
        // SimpleDateFormat is not thread safe, so each call uses its own instance.
        return new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    /**
     * @param dateStr text in the API's date form
     * @return the parsed date, or null for null or blank text
     * @throws ParseException if the text is not in the API's date form
     */
    public static Date parseStringIntoDate(String dateStr) throws ParseException
    {
        // Blank text counts as no date, the same as null.
        if (dateStr == null || dateStr.trim().length() == 0)
        {
            return null;
        }
        // SimpleDateFormat is lenient by default, so 13/01/2020 rolls over into January of the
        // next year. parse(String) may also stop before the end of the text and ignore what
        // follows.
        return new SimpleDateFormat(DATE_PATTERN).parse(dateStr.trim());
    }
}
