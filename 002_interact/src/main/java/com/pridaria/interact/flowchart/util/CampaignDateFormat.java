package com.pridaria.interact.flowchart.util;

import com.singularsys.jep.EvaluationException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Class for converting between a user specified dateFormat value from the flowchart configuration file, to 
 * a SimpleDateFormat DateFormat format object.
 **/
public class CampaignDateFormat extends SimpleDateFormat {

	private static final long serialVersionUID = 1L;

	private CampaignDateFormatMap.DateFormat dateFormat = null;

	/**
	 * Construtor that create the object to parse and format dates.
	 * <p>
	 * This class wraps SimpleDateFormat by adding logic to handle the many formats of dates supported by the campaign.
	 * When creating the actual DateFormat string and parsing, the user passed dateFormat is used with a
	 * mapping class that converts the date string to the actual dateFormat.
	 * <p>
	 * This class expects a dateString to only ever have 1 delimiter of ' ', '/', '-' or ':'
	 * in the string.  Note, we enforce a strict parse using dateFormat.setLenient(false) and require
	 * that the entire string is parsed.  This causes the parse() to only succeed if
	 * the parser is able to handle all the characters in the passed dateString.
	 * <p>
	 * Two digit years are parsed relative to 1920.  This means an entered date
	 * of 1/1/20 is registered as 01-01-1920.
	 * <p>
	 * Supported Formats include:<br>
	 * 		MM<br>
	 * 		MMDD<br>
	 * 		MMDDYY<br>
	 * 		MMDDYYYY<br>
	 * 		DELIM_M_D<br>
	 * 		DELIM_M_D_Y<br>
	 * 		DELIM_M_D_YYYY<br>
	 * 		DELIM_Y_M<br>
	 * 		DELIM_Y_M_D<br>
	 * 		YYMMM<br>
	 * 		YYMMMDD<br>
	 * 		YY<br>
	 * 		YYMM<br>
	 * 		YYMMDD<br>
	 * 		YYYYMMM<br>
	 * 		YYYYMMMDD<br>
	 * 		YYYY<br>
	 * 		YYYYMM<br>
	 * 		YYYYMMDD<br>
	 * 		DELIM_M_Y<br>
	 * 		DELIM_D_M<br>
	 * 		DELIM_D_M_Y<br>
	 * 		DD<br>
	 * 		DDMMM<br>
	 * 		DDMMMYY<br>
	 * 		DDMMMYYYY<br>
	 * 		DDMM<br>
	 * 		DDMMYY<br>
	 * 		DDMMYYYY<br>
	 * 		MMYY<br>
	 * 		MMYYYY<br>
	 * 		MMM<br>
	 * 		MMMDD<br>
	 * 		MMMDDYY<br>
	 * 		MMMDDYYYY<br>
	 * 		MMMYY<br>
	 * 		MMMYYYY<br>
	 * 		MONTH<br>
	 * 		WEEKDAY<br>
	 * 		WKD<br>
	 * 
	 * @param dateFormat - The user requested date format such as MM, MMDD, WEEKDAY.
	 */
	public CampaignDateFormat(CampaignDateFormatMap.DateFormat dateFormat) {
		// This pattern is only a starting value; parse and formatDate apply the pattern for
		// dateFormat before each use.
		super("MM/dd/yyyy");
		this.dateFormat = dateFormat;

		// Set the 2 digit year start to start back in the 1920's, so "97" goes to 1997 & "20" goes to 1920. 
		SimpleDateFormat y2kformat = new SimpleDateFormat("MM/dd/yyyy");
		Date y2kDate = null;

		try {
			y2kDate = y2kformat.parse("1/1/1920");
		}
		catch (ParseException e) {
			throw new RuntimeException("Date parse failed for a good date format");
		}

		// With a start of 1920-01-01, two-digit years cover 1920 through 2019, so "20" gives 1920
		// and "19" gives 2019.
		super.set2DigitYearStart(y2kDate);		
	}

	/**
	 * Parses the whole given string to produce a date.  The given date string may
	 * contain a single delimiting character such as ' ', '/', '-' or ':'.
	 *
	 * @param dateString A <code>String</code> to be parsed.
	 * @return A <code>Date</code> parsed from the string, or null for a null or empty string. 
	 * @exception ParseException if the string cannot be parsed completely.
	 * @see java.text.DateFormat#format
	 */
	@Override
	public Date parse(String dateString) throws ParseException
	{
		// If no date, just return null
		if ((dateString == null) || (dateString.length() == 0))
			return null;

		String javaDatePattern =  CampaignDateFormatMap.getJavaDateFormat(dateFormat, dateString);

		if (javaDatePattern == null)
			throw new java.text.ParseException("Unrecognized date format '" + this.dateFormat + "'", 1);
		
		// The pattern is re-applied to this instance on every call, so one instance must not be
		// shared across threads.
		super.applyPattern(javaDatePattern);
		super.setLenient(false);
		java.text.ParsePosition parsePosition = new java.text.ParsePosition(0);
		// On failure this parse returns null and leaves the index at 0, which the length check
		// below turns into a ParseException because the string is non-empty.
		java.util.Date retVal = super.parse(dateString, parsePosition);

		// If we did not use all the date String the parse is not good.
		if (parsePosition.getIndex() != dateString.length())
			throw new java.text.ParseException("String '" + dateString + "' is not compatible with expected format " + this.dateFormat, parsePosition.getIndex());
			
		return retVal;
	}
	
	public StringBuffer formatDate(java.util.Date dateToFormat, StringBuffer stringBufferResult, java.text.FieldPosition fieldPositionOfFormat) {
		if (dateToFormat == null)
			return null;
		
		// Passing no date string always selects the SLASH pattern, e.g. DELIM_M_D formats with
		// "MM/dd".
		String javaDatePattern = CampaignDateFormatMap.getJavaDateFormat(this.dateFormat, null);		
		super.applyPattern(javaDatePattern);		
		return super.format(dateToFormat, stringBufferResult, fieldPositionOfFormat);
	}

	/**
	 * Returns a date as a julian value.
	 *
	 * @param d Date to convert into julian value.
	 * @return Julian day value of the date, shifted by a fixed offset.
	 * @throws EvaluationException if the value is not before the first day of the following month
	 */
	public static double toJulian(java.util.Date d) throws EvaluationException
	{
		GregorianCalendar gregCal = new GregorianCalendar();
		gregCal.setTime(d);
		
		long y1 = gregCal.get(GregorianCalendar.YEAR);
		long m1 = gregCal.get(GregorianCalendar.MONTH) + 1;
		long d1 = gregCal.get(GregorianCalendar.DATE);

		// jv2 is the first day of the following month, with December wrapping to January of the
		// next year; the date must fall before it.
		double jv1 = (double)CampaignDateFormat.gtoj(m1, d1, y1);
		double jv2;

		if (m1 == 12) 
			jv2 = (double)CampaignDateFormat.gtoj(1, 1, y1 + 1);
		else
			jv2 = (double)CampaignDateFormat.gtoj(m1+1, 1, y1);

		if (jv1 >= jv2)
			throw new EvaluationException("Bug in the date value");
		else
			return jv1;
	}

	/**
	 * Utility method, helper function to convert Gregorian date to Julian.
	 *
	 * @param _md month
	 * @param _nds day of month
	 * @param _ny year
	 * @return the julian day number, shifted by a fixed offset
	 */
	private static long gtoj(long _md, long _nds, long _ny) 
	{ 
		/* Returns the julian day from the gregorian date md/nds/ny. */ 
		double ya, ma, a; 
		long jnd; 

		long md, nds, ny;
		
		md = _md;
		nds = _nds;
		ny = _ny;
		
		// Encoded dates (day + 31 * (month + 12 * year)) at or after this value get the Gregorian correction.
		final long lastZeroDate = 588892;  
		final long julianDayOffset = 1721059;
		
		ya = ny; 
		
		if (ya<0.0) 
			++ya; 

		if (md>2.0)
			ma = md + 1.0; 
		else { 
			// January and February count as months 13 and 14 of the previous year, so a leap day
			// falls at the end of the counted year.
			ma = md + 13.0; 
			--ya; 
		} 
		
		// 30.6001 rather than 30.6 keeps floor() from dropping a day when the product should be a
		// whole number.
		a = Math.floor(365.25*ya) + Math.floor(30.6001*ma);
		jnd = (long)(a + nds + 1720995L); 

		if (((nds+31L*(md+12L*ny))) >= lastZeroDate) 
		{
			a = (long)(0.01*ya); 
			jnd += 2L - (long)a + (long)(0.25*a); 
		} 

		// Example: 2000-01-01 gives 2451545 before this shift and 730486 after it.
		jnd -= julianDayOffset;

		return jnd;
	} 

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

}
