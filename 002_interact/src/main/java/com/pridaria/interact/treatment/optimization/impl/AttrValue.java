package com.pridaria.interact.treatment.optimization.impl;

import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.runtime.DeploymentCacheManager;

import java.util.Date;

/**
 * Encapsulates the value and type of a learning attribute
 */
public class AttrValue
{
	private final String value;
	private final int type;

	public static final int ATTR_TYPE_NUMERIC = 0;
	public static final int ATTR_TYPE_STRING = 1;
	public static final int ATTR_TYPE_DATE = 2;

	public AttrValue(String attrValue, int attrType)
	{
		value = attrValue;
		type = attrType;
	}

	public String getValue()
	{
		return value;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * @param value encoded value of the attribute
	 * @param type type of the attribute
	 * @return value of the attribute converted to its native type. If
	 * the value cannot be converted to its native type, then returns
	 * value equal to OTHER_VALUE
	 **/
	public static Object getObjectFromString(String value, int type)
	{
		Object valueObj=null;
		// Numeric and date values that fail to parse fall back to OTHER_VALUE instead of null;
		// strings pass through unchanged, including null.
		switch (type)
		{
		case ATTR_TYPE_NUMERIC:
			valueObj = convertStringToNumeric(value);
			if (valueObj == null)
			{
				valueObj = OTHER_VALUE;
			}
			break;
		case ATTR_TYPE_STRING:
			valueObj = value;
			break;
		case ATTR_TYPE_DATE:
			valueObj = convertStringToDate(value);
			if (valueObj == null)
			{
				valueObj = OTHER_VALUE;
			}
			break;
		default:
			throw new IllegalArgumentException("Unidentified attribute type " + type);
		}
		return valueObj;
	} 

	/**
	 * Read once when the class loads, so a later change to the configured other-attribute value is
	 * not picked up here.
	 */
	private static String OTHER_VALUE = DeploymentCacheManager.getInstance().getLearningConfig().getOtherAttributeValue();

	/**
	 * @param attrValueObj value of the attribute
	 * @return a string representation for the attribute value's object along with the inferred type
	 */
	public static AttrValue getStringFromObject(Object attrValueObj)
	{
		String value=null;
		// Stays NUMERIC when the object matches none of the checks below, so null or an
		// unsupported type yields OTHER_VALUE tagged as numeric.
		int type=ATTR_TYPE_NUMERIC;
		if (attrValueObj instanceof String)
		{
			value = (String) attrValueObj;
			type = ATTR_TYPE_STRING;
		}
		else if ( attrValueObj instanceof Double)
		{
			value = convertNumericToString((Double) attrValueObj);
			type = ATTR_TYPE_NUMERIC;
		}
		else if ( attrValueObj instanceof Date)
		{
			value = convertDateToString((Date) attrValueObj);
			type = ATTR_TYPE_DATE;
		}
		else if ( attrValueObj instanceof EventPatternStatus)
		{
			// Stored through its numeric value, so it reads back as a Double rather than an
			// EventPatternStatus.
			value = convertNumericToString(((EventPatternStatus)attrValueObj).getNumericValue());
			type = ATTR_TYPE_NUMERIC;
		}

		// null value would be assigned type ATTR_TYPE_NUMERIC
		if (value == null)
		{
			value = OTHER_VALUE;
		}
		AttrValue attrValue = new AttrValue(value,type);
		return attrValue;
	}

	/**
	 *
	 * @param value to be converted
	 * @return null in case converting to Double ends into NumberFormatException,
	 * otherwise Double value is returned
	 */
	private static Double convertStringToNumeric(String value)
	{
		if(value==null)
			return null;

		try
		{
			// Accepts any Java double literal, such as "1e3", "NaN" or "Infinity"; other text
			// yields null.
			return Double.valueOf(value);
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
	}

	private static Date convertStringToDate(String value)
	{
		Double timestamp = convertStringToNumeric(value);
		// Dates are stored as epoch milliseconds; fractions are truncated by longValue, so
		// "1500.9" gives 1500 ms.
		return (timestamp == null)? null: new Date(timestamp.longValue());
	}

	private static String  convertDateToString(Date value)
	{
		// Inverse of convertStringToDate: a date at 1500 ms is stored as "1500".
		return Long.toString(value.getTime());
	}

	private static String convertNumericToString(Number value)
	{
		return value.toString();
	}
}
