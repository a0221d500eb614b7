/*
 * Holds two static lookup tables filled once when the class loads: one from each campaign date
 * format to a CampaignDateDelimiterMap, and one from the format's UI string to the enum.
 * getJavaDateFormat finds the delimiter map for a format and lets it pick the Java pattern from
 * the delimiter in the date string. CampaignDateFormat.parse passes the string being parsed, while
 * formatDate passes null, so formatting always uses the SLASH pattern. getCampaignDateFormat turns
 * a UI string into the enum, and getGlobalConstants builds a name-to-name map of all the format
 * names.
 */
package com.pridaria.interact.flowchart.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A helper class to convert from a campaign date format to a Java Date Format string.  Depending on the
 * delimiter in the date string, a different Java pattern may be used for the same campaign date format.
 */
public class CampaignDateFormatMap {

	/**
	 * Each constant needs an entry in both static maps and in getGlobalConstants; a constant
	 * missing from unicaDateToJavaFormats makes getJavaDateFormat throw a RuntimeException.
	 */
	public enum DateFormat { MM, MMDD, MMDDYY, MMDDYYYY, 
		DELIM_M_D, DELIM_M_D_Y, DELIM_M_D_YYYY, DELIM_Y_M, DELIM_Y_M_D,
		YYMMM, YYMMMDD, YY, YYMM, YYMMDD, YYYYMMM, YYYYMMMDD, YYYY, YYYYMM, YYYYMMDD,
		DELIM_M_Y, DELIM_D_M, DELIM_D_M_Y, 
		DD, DDMMM, DDMMMYY, DDMMMYYYY, DDMM, DDMMYY, DDMMYYYY,
		MMYY, MMYYYY,
		MMM, MMMDD, MMMDDYY, MMMDDYYYY, MMMYY, MMMYYYY, 
		MONTH, WEEKDAY, WKD };	

	/**
	 * Filled only in the static block below and only read after that.
	 */
	private static Map<DateFormat, CampaignDateDelimiterMap> unicaDateToJavaFormats = new HashMap<DateFormat, CampaignDateDelimiterMap>();
	/**
	 * Keys are matched exactly and case-sensitively against the UI string.
	 */
	private static Map<String, DateFormat> unicaStringToEnum;
	
	static {
		// The one-argument constructor stores the same pattern under SLASH, DASH and SPACE, so the
		// date string's content never changes the pattern. For example, "12/25" with MMDD still
		// gets "MMdd", and CampaignDateFormat.parse then rejects it because parsing stops at the
		// '/' before reaching the end of the string.
		unicaDateToJavaFormats.put(DateFormat.MM, new CampaignDateDelimiterMap("MM"));
		unicaDateToJavaFormats.put(DateFormat.MMDD, new CampaignDateDelimiterMap("MMdd"));
		unicaDateToJavaFormats.put(DateFormat.MMDDYY, new CampaignDateDelimiterMap("MMddyy"));
		unicaDateToJavaFormats.put(DateFormat.MMDDYYYY, new CampaignDateDelimiterMap("MMddyyyy"));
		// The arguments are the slash, dash and space patterns, in that order. "12-25" contains
		// '-', so it gets "MM-dd". "December 25" has no '/', '-' or ':', so it gets "MMMMM dd". A
		// string containing ':' maps to COLON, which has no entry, so it falls back to "MM/dd".
		unicaDateToJavaFormats.put(DateFormat.DELIM_M_D, new CampaignDateDelimiterMap("MM/dd", "MM-dd", "MMMMM dd"));
		// The space pattern includes a comma, so "December 25, 20" parses only when the comma is
		// present. Its two-digit year resolves to 1920 because of the two-digit year start set in
		// CampaignDateFormat.
		unicaDateToJavaFormats.put(DateFormat.DELIM_M_D_Y, new CampaignDateDelimiterMap("MM/dd/yy", "MM-dd-yy", "MMMM dd, yy"));
		unicaDateToJavaFormats.put(DateFormat.DELIM_M_D_YYYY, new CampaignDateDelimiterMap("MM/dd/yyyy", "MM-dd-yyyy", "MMMM dd, yyyy"));
		// Year comes first here, so "20/03" with this format gives March 1920, not 20 March.
		unicaDateToJavaFormats.put(DateFormat.DELIM_Y_M, new CampaignDateDelimiterMap("yy/MM", "yy-MM", "yy MMMM"));
		unicaDateToJavaFormats.put(DateFormat.DELIM_Y_M_D, new CampaignDateDelimiterMap("yy/MM/dd", "yy-MM-dd", "yy MMMM dd"));
		unicaDateToJavaFormats.put(DateFormat.YYMMM, new CampaignDateDelimiterMap("yyMMM"));
		unicaDateToJavaFormats.put(DateFormat.YYMMMDD, new CampaignDateDelimiterMap("yyMMMdd"));
		unicaDateToJavaFormats.put(DateFormat.YY, new CampaignDateDelimiterMap("yy"));
		unicaDateToJavaFormats.put(DateFormat.YYMM, new CampaignDateDelimiterMap("yyMM"));
		unicaDateToJavaFormats.put(DateFormat.YYMMDD, new CampaignDateDelimiterMap("yyMMdd"));
		unicaDateToJavaFormats.put(DateFormat.YYYYMMM, new CampaignDateDelimiterMap("yyyyMMM"));
		unicaDateToJavaFormats.put(DateFormat.YYYYMMMDD, new CampaignDateDelimiterMap("yyyyMMMdd"));
		unicaDateToJavaFormats.put(DateFormat.YYYY, new CampaignDateDelimiterMap("yyyy"));
		unicaDateToJavaFormats.put(DateFormat.YYYYMM, new CampaignDateDelimiterMap("yyyyMM"));
		unicaDateToJavaFormats.put(DateFormat.YYYYMMDD, new CampaignDateDelimiterMap("yyyyMMdd"));
		// Under SimpleDateFormat, "MMMM" parses either the full or the short month name, so
		// "March, 20" and "Mar, 20" both match the space pattern.
		unicaDateToJavaFormats.put(DateFormat.DELIM_M_Y, new CampaignDateDelimiterMap("MM/yy", "MM-yy", "MMMM, yy"));
		unicaDateToJavaFormats.put(DateFormat.DELIM_D_M, new CampaignDateDelimiterMap("dd/MM", "dd-MM", "dd MMMMM"));
		unicaDateToJavaFormats.put(DateFormat.DELIM_D_M_Y, new CampaignDateDelimiterMap("dd/MM/yy", "dd-MM-yy", "dd MMMM yy"));
		unicaDateToJavaFormats.put(DateFormat.DD, new CampaignDateDelimiterMap("dd"));
		unicaDateToJavaFormats.put(DateFormat.DDMMM, new CampaignDateDelimiterMap("ddMMM"));
		unicaDateToJavaFormats.put(DateFormat.DDMMMYY, new CampaignDateDelimiterMap("ddMMMyy"));
		unicaDateToJavaFormats.put(DateFormat.DDMMMYYYY, new CampaignDateDelimiterMap("ddMMMyyyy"));
		unicaDateToJavaFormats.put(DateFormat.DDMM, new CampaignDateDelimiterMap("ddMM"));
		unicaDateToJavaFormats.put(DateFormat.DDMMYY, new CampaignDateDelimiterMap("ddMMyy"));
		unicaDateToJavaFormats.put(DateFormat.DDMMYYYY, new CampaignDateDelimiterMap("ddMMyyyy"));
		unicaDateToJavaFormats.put(DateFormat.MMYY, new CampaignDateDelimiterMap("MMyy"));
		unicaDateToJavaFormats.put(DateFormat.MMYYYY, new CampaignDateDelimiterMap("MMyyyy"));
		unicaDateToJavaFormats.put(DateFormat.MMM, new CampaignDateDelimiterMap("MMM"));
		unicaDateToJavaFormats.put(DateFormat.MMMDD, new CampaignDateDelimiterMap("MMMdd"));
		unicaDateToJavaFormats.put(DateFormat.MMMDDYY, new CampaignDateDelimiterMap("MMMddyy"));
		unicaDateToJavaFormats.put(DateFormat.MMMDDYYYY, new CampaignDateDelimiterMap("MMMddyyyy"));
		unicaDateToJavaFormats.put(DateFormat.MMMYY, new CampaignDateDelimiterMap("MMMyy"));
		unicaDateToJavaFormats.put(DateFormat.MMMYYYY, new CampaignDateDelimiterMap("MMMyyyy"));
		// MONTH uses the pattern "M"; WEEKDAY and WKD use "E" patterns for a day name.
		unicaDateToJavaFormats.put(DateFormat.MONTH, new CampaignDateDelimiterMap("M"));
		// SimpleDateFormat formats fewer than four 'E' letters as the short day name, so "E" and
		// "EEE" give the same output, and both accept either form when parsing.
		unicaDateToJavaFormats.put(DateFormat.WEEKDAY, new CampaignDateDelimiterMap("E"));
		unicaDateToJavaFormats.put(DateFormat.WKD, new CampaignDateDelimiterMap("EEE"));
		
		// Built after the pattern map in the same static block, so both maps are complete before
		// any static method can run.
		unicaStringToEnum = new HashMap<String, DateFormat>();
		unicaStringToEnum.put("MM", DateFormat.MM);
		unicaStringToEnum.put("MMDD", DateFormat.MMDD);
		unicaStringToEnum.put("MMDDYY", DateFormat.MMDDYY);
		unicaStringToEnum.put("MMDDYYYY", DateFormat.MMDDYYYY);
		unicaStringToEnum.put("DELIM_M_D", DateFormat.DELIM_M_D);
		unicaStringToEnum.put("DELIM_M_D_Y", DateFormat.DELIM_M_D_Y);
		unicaStringToEnum.put("DELIM_M_D_YYYY", DateFormat.DELIM_M_D_YYYY);
		unicaStringToEnum.put("DELIM_Y_M", DateFormat.DELIM_Y_M);
		unicaStringToEnum.put("DELIM_Y_M_D", DateFormat.DELIM_Y_M_D);
		unicaStringToEnum.put("YYMMM", DateFormat.YYMMM);
		unicaStringToEnum.put("YYMMMDD", DateFormat.YYMMMDD);
		unicaStringToEnum.put("YY", DateFormat.YY);
		unicaStringToEnum.put("YYMM", DateFormat.YYMM);
		unicaStringToEnum.put("YYMMDD", DateFormat.YYMMDD);
		unicaStringToEnum.put("YYYYMMM", DateFormat.YYYYMMM);
		unicaStringToEnum.put("YYYYMMMDD", DateFormat.YYYYMMMDD);
		unicaStringToEnum.put("YYYY", DateFormat.YYYY);
		unicaStringToEnum.put("YYYYMM", DateFormat.YYYYMM);
		unicaStringToEnum.put("YYYYMMDD", DateFormat.YYYYMMDD);
		unicaStringToEnum.put("DELIM_M_Y", DateFormat.DELIM_M_Y);
		unicaStringToEnum.put("DELIM_D_M", DateFormat.DELIM_D_M);
		unicaStringToEnum.put("DELIM_D_M_Y", DateFormat.DELIM_D_M_Y);
		unicaStringToEnum.put("DD", DateFormat.DD);
		unicaStringToEnum.put("DDMMM", DateFormat.DDMMM);
		unicaStringToEnum.put("DDMMMYY", DateFormat.DDMMMYY);
		unicaStringToEnum.put("DDMMMYYYY", DateFormat.DDMMMYYYY);
		unicaStringToEnum.put("DDMM", DateFormat.DDMM);
		unicaStringToEnum.put("DDMMYY", DateFormat.DDMMYY);
		unicaStringToEnum.put("DDMMYYYY", DateFormat.DDMMYYYY);
		unicaStringToEnum.put("MMYY", DateFormat.MMYY);
		unicaStringToEnum.put("MMYYYY", DateFormat.MMYYYY);
		unicaStringToEnum.put("MMM", DateFormat.MMM);
		unicaStringToEnum.put("MMMDD", DateFormat.MMMDD);
		unicaStringToEnum.put("MMMDDYY", DateFormat.MMMDDYY);
		unicaStringToEnum.put("MMMDDYYYY", DateFormat.MMMDDYYYY);
		unicaStringToEnum.put("MMMYY", DateFormat.MMMYY);
		unicaStringToEnum.put("MMMYYYY", DateFormat.MMMYYYY);
		unicaStringToEnum.put("MONTH", DateFormat.MONTH);
		unicaStringToEnum.put("WEEKDAY", DateFormat.WEEKDAY);
		unicaStringToEnum.put("WKD", DateFormat.WKD);				
	}

	/**
	 * For an empty or null dateStringToParse, the delimiter map returns its SLASH pattern. For
	 * example, DELIM_Y_M_D with "20-03-15" finds '-' and returns "yy-MM-dd".
	 */
	public static String getJavaDateFormat(DateFormat dateFormat, String dateStringToParse) {
		CampaignDateDelimiterMap delimeterFormat = unicaDateToJavaFormats.get(dateFormat);
		
		// Reached when dateFormat is null or has no entry, since HashMap.get returns null in both
		// cases.
		if (delimeterFormat == null)
			throw new RuntimeException("Unrecognized date format '" + dateFormat + "'"); 

		// Every entry built above stores a non-null SLASH pattern, so the delimiter map's own "no
		// mapping found" exception is never reached for these entries.
		return delimeterFormat.getJavaDateFormat(dateStringToParse);
	}
	
	/**
	 * Get the DateFormat enum for the UI String.
	 * 
	 * @param campaignDateFormatString - the UI String input from the UI parameter
	 * @return the translated enum for the UI String input, or null if it is not known
	 */
	public static final DateFormat getCampaignDateFormat(String campaignDateFormatString)
	{
		// A differently cased string such as "mmdd", or a null argument, gets null back, so
		// callers must check the result before using it.
		return unicaStringToEnum.get(campaignDateFormatString);
	}
	
	/**
	 * Builds a new map on every call, so a caller can change the result without affecting other
	 * callers. Each key equals its value and matches an enum constant's name, which lets the
	 * result be passed straight to getCampaignDateFormat.
	 */
	public static final Map<String, Object> getGlobalConstants()
	{
		Map<String, Object> keyValueDateFormatConstants = new HashMap<String, Object>();

		keyValueDateFormatConstants.put("MM", "MM");
		keyValueDateFormatConstants.put("MMDD", "MMDD");
		keyValueDateFormatConstants.put("MMDDYY", "MMDDYY");
		keyValueDateFormatConstants.put("MMDDYYYY", "MMDDYYYY");
		keyValueDateFormatConstants.put("DELIM_M_D", "DELIM_M_D");
		keyValueDateFormatConstants.put("DELIM_M_D_Y", "DELIM_M_D_Y");
		keyValueDateFormatConstants.put("DELIM_M_D_YYYY", "DELIM_M_D_YYYY");
		keyValueDateFormatConstants.put("DELIM_Y_M", "DELIM_Y_M");
		keyValueDateFormatConstants.put("DELIM_Y_M_D", "DELIM_Y_M_D");
		keyValueDateFormatConstants.put("YYMMM", "YYMMM");
		keyValueDateFormatConstants.put("YYMMMDD", "YYMMMDD");
		keyValueDateFormatConstants.put("YY", "YY");
		keyValueDateFormatConstants.put("YYMM", "YYMM");
		keyValueDateFormatConstants.put("YYMMDD", "YYMMDD");
		keyValueDateFormatConstants.put("YYYYMMM", "YYYYMMM");
		keyValueDateFormatConstants.put("YYYYMMMDD", "YYYYMMMDD");
		keyValueDateFormatConstants.put("YYYY", "YYYY");
		keyValueDateFormatConstants.put("YYYYMM", "YYYYMM");
		keyValueDateFormatConstants.put("YYYYMMDD", "YYYYMMDD");

		keyValueDateFormatConstants.put("DELIM_M_Y", "DELIM_M_Y");
		keyValueDateFormatConstants.put("DELIM_D_M", "DELIM_D_M");
		keyValueDateFormatConstants.put("DELIM_D_M_Y", "DELIM_D_M_Y");
		keyValueDateFormatConstants.put("DD", "DD");
		keyValueDateFormatConstants.put("DDMMM", "DDMMM");
		keyValueDateFormatConstants.put("DDMMMYY", "DDMMMYY");
		keyValueDateFormatConstants.put("DDMMMYYYY", "DDMMMYYYY");
		keyValueDateFormatConstants.put("DDMM", "DDMM");
		keyValueDateFormatConstants.put("DDMMYY", "DDMMYY");
		keyValueDateFormatConstants.put("DDMMYYYY", "DDMMYYYY");
		keyValueDateFormatConstants.put("MMYY", "MMYY");
		keyValueDateFormatConstants.put("MMYYYY", "MMYYYY");
		keyValueDateFormatConstants.put("MMM", "MMM");
		keyValueDateFormatConstants.put("MMMDD", "MMMDD");
		keyValueDateFormatConstants.put("MMMDDYY", "MMMDDYY");
		keyValueDateFormatConstants.put("MMMDDYYYY", "MMMDDYYYY");
		keyValueDateFormatConstants.put("MMMYY", "MMMYY");
		keyValueDateFormatConstants.put("MMMYYYY", "MMMYYYY");
		keyValueDateFormatConstants.put("MONTH", "MONTH");
		keyValueDateFormatConstants.put("WEEKDAY", "WEEKDAY");
		keyValueDateFormatConstants.put("WKD", "WKD");

		// The values are typed as Object but are always the same strings as their keys.
		return keyValueDateFormatConstants;
	}
	
}
