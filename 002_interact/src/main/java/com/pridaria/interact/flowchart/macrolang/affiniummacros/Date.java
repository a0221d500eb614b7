/*
 * Converts a date given as java.util.Date, CampaignDate or String into a double by parsing it with
 * a CampaignDateFormat and passing the result to CampaignDateFormat.toJulian. The one-argument
 * form parses with DELIM_M_D_Y; when the Interact.enableTwoDigitYearFix system property is "true",
 * it instead expands two-digit years and parses with DELIM_M_D_YYYY. The two-argument form takes
 * the format by its name from CampaignDateFormatMap. On failure, each form logs the arguments and
 * throws an EvaluationException unless bDisableExceptionStackTracesInMacros is set, in which case
 * it returns 0.0.
 */
package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.BaseMacro;
import com.pridaria.interact.flowchart.macrolang.GlobalConstantMacro;
import com.pridaria.interact.flowchart.macrolang.datatype.CampaignDate;
import com.pridaria.interact.flowchart.util.CampaignDateFormat;
import com.pridaria.interact.flowchart.util.CampaignDateFormatMap;
import com.pridaria.interact.flowchart.util.CampaignDateFormatMap.DateFormat;
import com.pridaria.interact.logging.InteractLogger;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This macro can be used to convert a given date and given date format to an internal
 * numerical representation. This value can be manipulated numerically.
 */
public class Date extends BaseMacro implements GlobalConstantMacro {
	
	private static InteractLogger log = InteractLogger.getLogger(Date.class);
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Flag for enabling the two-digit year string date fix.  Internal use only.
	 */
	public static boolean bEnableTwoDigitYearFix = System.getProperty("Interact.enableTwoDigitYearFix", "").equalsIgnoreCase("true");
	
	/**
	 * Regex used for two-digit year fix
	 */
	private static final String twoDigitYearStr = "^(\\d{2})(\\D{1})(\\d{2})(\\D{1})(\\d{2})$";
	
	/**
	 * Pattern matching object for two digit year fix
	 */
	private static Pattern twoDigitYearPattern = Pattern.compile(twoDigitYearStr);
	
	/**
	 * Constructor
	 */
	public Date() {
		super("Date", -1);
	}
	
    @Override
	protected Object evaluateSingleValue(Object value1, Object value2) throws EvaluationException {
    	// Stays 0 if an error is caught while bDisableExceptionStackTracesInMacros is set, so the
    	// macro then yields 0.0.
    	double result = 0;
    	try {
    		// A Date is wrapped and rendered as a string, so every accepted first argument reaches
    		// parsing as a String, which is then read with the format named by value2.
    		if (value1 instanceof java.util.Date) {
    			value1 = new CampaignDate((java.util.Date)value1);
    		}
    		if (value1 instanceof CampaignDate) {
    			value1 = ((CampaignDate)value1).toDateString();
    		}
        	// Only legal argument types are String and String
        	if (value1 instanceof String && value2 instanceof String) {
            	DateFormat format = CampaignDateFormatMap.getCampaignDateFormat((String)value2);
    			result = evaluate((String)value1, format);
    		} else {
    			// When both arguments are of the wrong type, argument 2 is the one reported.
    			int wrongArgNum = !(value2 instanceof String) ? 2 : 1;
    			throw new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR,
    					new Serializable[] { Integer.valueOf(wrongArgNum), macroName, "String" });
    		}
    	} catch (ExprEvalException e) {
    		logMacroError(log, value1, value2);
    		if (!bDisableExceptionStackTracesInMacros) {
    			throw new EvaluationException(e);
    		}
    	} catch (Exception e) {
    		// Other failures, such as the EvaluationException that evaluate throws for a parse
    		// error, are reported as CANNOT_CONVERT_DATE_TO_NUMBER with the original exception as
    		// the cause.
    		logMacroError(log, value1, value2);
    		Throwable t = new ExprEvalException(InteractErrorCode.CANNOT_CONVERT_DATE_TO_NUMBER,
    				new Serializable[]{new java.util.Date(0)}, e);
    		if (!bDisableExceptionStackTracesInMacros) {
    			throw new EvaluationException(t);
    		}
    	}
    	return new Double(result);
    }

    @Override
	protected Object evaluateSingleValue(Object value1) throws EvaluationException {
	   	double result = 0;
	   	try {
	   		if (value1 instanceof java.util.Date || value1 instanceof CampaignDate || value1 instanceof String) {
	   			
	   			// With the flag on, all three accepted types go through the expansion path;
	   			// without it, they are rendered to a string and parsed as DELIM_M_D_Y.
	   			if (bEnableTwoDigitYearFix) {
	   				result = evaluateSingleValueWithTwoDigitYearFix(value1);
	   			} else {
		   			if (value1 instanceof java.util.Date) {
		    			value1 = new CampaignDate((java.util.Date)value1);
		    		}
		    		if (value1 instanceof CampaignDate) {
		    			value1 = ((CampaignDate)value1).toDateString();
		    		}
			    	if (value1 instanceof String) {
					    DateFormat format = DateFormat.DELIM_M_D_Y;
						result = evaluate((String)value1, format);
			    	} 
	   			}  			
	    	} else {
				throw new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR,
						new Serializable[] { Integer.valueOf(1), macroName, "String" }
						);
			}
	   	} catch (ExprEvalException e) {
    		logMacroError(log, value1);
    		if (!bDisableExceptionStackTracesInMacros) {
    			throw new EvaluationException(e);
    		}
    	} catch (Exception e) {
    		logMacroError(log, value1);
    		Throwable t = new ExprEvalException(InteractErrorCode.CANNOT_CONVERT_DATE_TO_NUMBER,
    				new Serializable[]{new java.util.Date(0)}, e);
    		if (!bDisableExceptionStackTracesInMacros) {
    			throw new EvaluationException(t);
    		}
    	}
        return new Double(result);
	}

    /*
     * Evaluates the date with two-digit years expanded to four digits
     * (00-34 become 20xx, 35-99 become 19xx).
     */
    protected double evaluateSingleValueWithTwoDigitYearFix(Object value) throws EvaluationException {
	   	// Remains 0 when value is none of the three handled types.
	   	double result = 0;
    	if (value instanceof java.util.Date) {
			value = new CampaignDate((java.util.Date)value, DateFormat.DELIM_M_D_YYYY);
		}
		if (value instanceof CampaignDate) {
			CampaignDate campaignDate = (CampaignDate)value;
			java.util.Date d = campaignDate.getDate();
			
        	Calendar calendar = Calendar.getInstance();
        	calendar.setTime(d);
        	int year = calendar.get(Calendar.YEAR);
        	// A year of 99 or less is rendered in the two-digit format so that the regex below can
        	// expand it; later years are rendered with four digits and pass through unchanged.
        	if (year <= 99) {
				campaignDate = new CampaignDate(campaignDate.getDate(), DateFormat.DELIM_M_D_Y);
        	} else {
        		campaignDate = new CampaignDate(campaignDate.getDate(), DateFormat.DELIM_M_D_YYYY);
        	}
			value = campaignDate.toDateString();
	    }
		if (value instanceof String) {
			Matcher twoDigitYearMatcher = twoDigitYearPattern.matcher(value.toString());
			String valueStr = (String)value;
			// Only the whole-string shape of three two-digit groups split by single non-digits
			// matches. Example: "03/15/12" gives year 12, which is at most 34, so it becomes
			// "03/15/2012"; "03/15/50" becomes "03/15/1950". Strings that don't match are parsed
			// as they are.
			if (twoDigitYearMatcher.find()) {
				String tempStr = twoDigitYearMatcher.group(1) + twoDigitYearMatcher.group(2) + 
					twoDigitYearMatcher.group(3) + twoDigitYearMatcher.group(4);
				int year = Integer.parseInt(twoDigitYearMatcher.group(5));
				if(year >= 0 && year <= 34) {
					valueStr = tempStr + "20" + twoDigitYearMatcher.group(5);
				}
				else if(year >= 35 && year <= 99) {
					valueStr = tempStr + "19" + twoDigitYearMatcher.group(5);
				}
			}
			// The parse always uses the four-digit-year format, whether or not the string was
			// expanded.
			result = evaluate(valueStr, DateFormat.DELIM_M_D_YYYY);
		}
		return result;
    }
    
    /**
     * A ParseException is rethrown as an EvaluationException, which both evaluateSingleValue
     * overloads catch in their general Exception handler.
     */
    protected double evaluate(String date, DateFormat format) throws EvaluationException {
    	double result = 0;
    	try {
			CampaignDateFormat formatter = new CampaignDateFormat(format);
			java.util.Date parsedDate = formatter.parse(date);
			result = CampaignDateFormat.toJulian(parsedDate);
		} catch (ParseException pe) {
			throw new EvaluationException(pe);
		}
		return result;
    }
    
    /**
	 * Returns the global constants for this macro, i.e. the valid date formats.
	 * @return map of global contants
	 */
	@Override
	public Map<String, Object> getGlobalConstants() {
		// Shares the date-format constants map that AddMonths, CurrentDate and
		// CurrentDateBaseMacro also return.
		return CampaignDateFormatMap.getGlobalConstants();
	}
}
