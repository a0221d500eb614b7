package com.pridaria.interact.flowchart.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the delimiter found in a user date string (slash, dash or space) to the Java date pattern
 * used to parse it.  Strings without a mapped delimiter fall back to the SLASH pattern.
 */
public class CampaignDateDelimiterMap {

	/**
	 * COLON has no pattern in this map, so a string whose only delimiter is ':' falls back to the
	 * SLASH pattern.
	 */
	public enum UserDateDelimiter { SLASH, DASH, COLON, SPACE }

	private Map<UserDateDelimiter, String> delimiterToJavaDateFormatMap = new HashMap<UserDateDelimiter, String>();

	public CampaignDateDelimiterMap(String slashJavaDateFormat, String dashJavaDateFormat, String spaceJavaDateFormat) {
		this.delimiterToJavaDateFormatMap.put(UserDateDelimiter.SLASH, slashJavaDateFormat);
		this.delimiterToJavaDateFormatMap.put(UserDateDelimiter.DASH, dashJavaDateFormat);
		this.delimiterToJavaDateFormatMap.put(UserDateDelimiter.SPACE, spaceJavaDateFormat);
	}

	public CampaignDateDelimiterMap(String allJavaDateFormat) {
		this.delimiterToJavaDateFormatMap.put(UserDateDelimiter.SLASH, allJavaDateFormat);
		this.delimiterToJavaDateFormatMap.put(UserDateDelimiter.DASH, allJavaDateFormat);
		this.delimiterToJavaDateFormatMap.put(UserDateDelimiter.SPACE, allJavaDateFormat);		
	}

	public String getJavaDateFormat(String dateString) {
		String result = null;

		if (dateString != null && dateString.length() > 0)
			result = this.delimiterToJavaDateFormatMap.get(getDelimiter(dateString));
		
		if (result == null) // No string or no mapping for its delimiter - fall back to SLASH
			result = this.delimiterToJavaDateFormatMap.get(UserDateDelimiter.SLASH);

		// Reached only when the SLASH entry itself was given as null.
		if (result == null)
			throw new RuntimeException("An un epxected date String format, no mapping found");

		return result;
	}

	/**
	 * Precedence is '/', then '-', then ':'; a string with none of them, including undelimited
	 * digits such as "0102", counts as SPACE.
	 */
	private static UserDateDelimiter getDelimiter(String dateString) {
		if (dateString.indexOf('/') >= 0)
			return UserDateDelimiter.SLASH;
		else if (dateString.indexOf('-') >= 0)
			return UserDateDelimiter.DASH;
		else if (dateString.indexOf(':') >= 0)
			return UserDateDelimiter.COLON;
		else
			return UserDateDelimiter.SPACE;
	}

}
