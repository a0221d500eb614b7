package com.pridaria.interact.flowchart.macrolang.datatype;

import com.pridaria.interact.flowchart.util.CampaignDateFormat;
import com.pridaria.interact.flowchart.util.CampaignDateFormatMap;
import com.pridaria.interact.flowchart.util.CampaignDateFormatMap.DateFormat;

import java.io.Serializable;
import java.text.FieldPosition;
import java.text.ParseException;
import java.util.Date;

/**
 * A date value of the macro language: a point in time together with the campaign date format it
 * is written in. Its text form and its comparisons go through that format, so a date in MMDD
 * format, for example, only carries month and day.
 */
public class CampaignDate implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Format of a date that was given without one, e.g. 03/15/2024. */
    public static final DateFormat DEFAULT_DATE_FORMAT = CampaignDateFormatMap.DateFormat.DELIM_M_D_YYYY;

    private final Date date;
    private final DateFormat dateFormat;

    public CampaignDate(Date date)
    {
        this(date, DEFAULT_DATE_FORMAT);
    }

    public CampaignDate(Date date, DateFormat dateFormat)
    {
        // Neither value is checked. A null date makes toDateString, getFormattedDate and toString
        // return null.
        this.date = date;
        this.dateFormat = dateFormat;
    }

    /**
     * @return the date as given, at full precision
     */
    public Date getDate()
    {
        return date;
    }

    public DateFormat getDateFormat()
    {
        return dateFormat;
    }

    /**
     * @return the date written in its format, e.g. "03/15/2024" for DELIM_M_D_YYYY
     */
    public String toDateString()
    {
        if (date == null)
        {
            return null;
        }
        // A new formatter each time: CampaignDateFormat changes its pattern per call.
        return new CampaignDateFormat(dateFormat).formatDate(date, new StringBuffer(), new FieldPosition(0)).toString();
    }

    /**
     * @return the date cut down to what its format shows (written out and read back), so two dates
     *         compare on the fields their format carries
     * @throws ParseException if the written form does not read back in the format
     */
    public Date getFormattedDate() throws ParseException
    {
        if (date == null)
        {
            return null;
        }
        // Writing and reading back drops whatever the format does not show; for a format without
        // time, two times on the same day give equal results.
        return new CampaignDateFormat(dateFormat).parse(toDateString());
    }

    @Override
    public String toString()
    {
        return toDateString();
    }
}
