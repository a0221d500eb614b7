package com.pridaria.interact.api;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.eventhandler.eventpatterns.IStatefulEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.state.EventPatternStateManager;
import com.pridaria.interact.exceptions.InvalidInputDataException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.runtime.ReservedParameters;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.session.InteractSessionData;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.treatment.optimization.InteractDataType;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;

/**
 * Utility class to translate between {@link java.util.Map} and the array of
 * {@link com.pridaria.interact.api.NameValuePair} objects,
 * and an array of {@link com.pridaria.interact.api.NameValuePair} objects and
 * its representation as a string.
 */
public class NVPUtil {
    private static InteractLogger _logger = InteractLogger.getLogger(NVPUtil.class);

    /**
     * Converts the array of {@link NameValuePair} objects to a {@link java.util.Map}
     * @param nvps array of name value pairs objects
     * @return a {@link java.util.Map} representing the set.
     */
	public static Map<String, Object> convertNVPToMap(NameValuePair[] nvps) throws SystemException{
		Map<String, Object> map = new HashMap<String, Object>();
		
		if (nvps == null)
		{
			return map;
		}
		
		for (NameValuePair nvp : nvps)
		{
			map.put(nvp.getName(), NVPUtil.getValue(nvp));
		}
		
		return map;
	}

	/**
     * Converts a collection of field names to an array of {@link com.pridaria.interact.api.NameValuePair} objects.
     * The value for each pair is obtained from the session.
     * @param session InteractAPI session object for which the NVP objects are created
     * @param fieldNames a collection contains user data field names
	 * @return the NameValuePair array for internal type NameValuePair
	 */

    public static NameValuePair[] convertMapToNVP(
            InteractSession session, Collection<String> fieldNames) {
        if (session == null || fieldNames == null || fieldNames.size() == 0) {
            return new NameValuePair[0];
        }

        IInteractSessionData map = session.getSessionData();

        if (map == null) {
            return new NameValuePair[0];
        }

        String eventPatternPrefix = DeploymentCacheManager.getInstance().getEventPatternPrefix();
        List<NameValuePair> nameValuePairs = new ArrayList<>(fieldNames.size());
        for (String key : fieldNames) {
            NameValuePair nvp = null;
            // Names starting with the event pattern prefix are answered with the pattern's status
            // name as a string, or "" when there is no status. The name is lowercased before the
            // check, so the prefix must be in lowercase to match.
            if (key.toLowerCase().startsWith(eventPatternPrefix)) {
                IStatefulEventPattern patternDef = DeploymentCacheManager.
                        getInstance().getDeploymentCache(
                                session.getInteractiveChannelId()).getEventPattern(key);
                EventPatternStatus status =
                        EventPatternStateManager.getInstance().
                                getEventPatternStatus(patternDef, session);
                nvp = new NameValuePairImpl(key, "string",
                        status == null ? "" : status.name());
            } else {
                // The session data's own conversion is used when it is available. Otherwise the
                // type is inferred from the value.
                if (map instanceof InteractSessionData) {
                    nvp = ((InteractSessionData) map).getDataAsNameValuePair(key);
                } else {
                    nvp = NVPUtil.buildNVP(key, map.getValue(key), null);
                }
            }
            if (nvp != null) {
                nameValuePairs.add(nvp);
            }
        }
        return nameValuePairs.toArray(new NameValuePair[0]);
    }

	/**
     * Converts the values in the map to an array of {@link com.pridaria.interact.api.NameValuePair} objects.
     * Keys are key names and values are
     * map values. Supported data types are String, Number and Date objects.
     * For a single value, data type of the NVP is assigned based on the data type of the value.
     * For a collection of values, the first entry in the collection is used to get the value.
     *
     * @param map The input map to use.
     * @return NameValuePair[] The name value pairs resulting from conversion.
     */
	public static NameValuePair[] convertMapToNVP(Map<String, Object> map)
	{
		if (map == null || map.size() == 0)
		{
			return new NameValuePair[0];
		}
		
		NameValuePair[] nameValuePairs = new NameValuePair[map.size()];

		NameValuePair nvp = null;
		Iterator<Map.Entry<String, Object>> entryIter = map.entrySet().iterator();
		int index = 0;
		while (entryIter.hasNext()) {
			Entry<String, Object> entry = entryIter.next();
			
		    nvp = buildNVP(entry.getKey(), entry.getValue(), null);
		    nameValuePairs[index++] = nvp;
				
		}
		return nameValuePairs;
	}

	/**
	 * Converts an array of {@link NameValuePair} objects into a string
	 * representation.
	 * 
	 * @param nvps input array of NameValuePairs
	 * @return a string denoting a space separated list of key/value pairs
	 *         separated by an equal sign
	 */
	public static String convertToString(NameValuePair[] nvps) {
		if (nvps == null)
			return "";

		StringBuffer sb = new StringBuffer();
		boolean processedFirst = false;
		for (int x = 0; x < nvps.length; x++) {
			if (processedFirst)
				sb.append(" ");
			sb.append(convertToString(nvps[x]));
			processedFirst = true;
		}
		return sb.toString();
	}

	/**
	 * Converts NameValuePair object into a string representation.
	 * @param nvp the name value pair object
	 * @return The name value pair opbject in key-value format
	 */
	public static String convertToString(NameValuePair nvp) {
		if (nvp == null)
			return "";

		StringBuffer sb = new StringBuffer();
		sb.append(nvp.getName());
		sb.append("=");
		// A null value is written as the text "null".
		Object value = NVPUtil.getValue(nvp);
		sb.append(value);
		return sb.toString();
	}

	/**
	 * Map Campaign asm data type to Interact NVP Type
	 * @param name asm type
	 * @return NVP Type
	 */
	public static String translateCampaignAudienceFieldType(String name) {
		if ("text".equalsIgnoreCase(name)) 
			return "string";
		else 
			return "numeric";
	}

	/**
	 * Builds Interact data type from the name value pair.
	 * @param nvp the name value pair for which the data type needs to be found.
	 * @return the Interact data type
	 */
	public static InteractDataType getType(NameValuePair nvp) {
		String typeStr = nvp.getValueDataType();
		InteractDataType type;
		if ("string".equals(typeStr)) {
			type = InteractDataType.String;
		} else if ("numeric".equals(typeStr)) {
			type = InteractDataType.Double;
		} else if ("datetime".equals(typeStr)) {
			type = InteractDataType.Date;
		} else {
			type = InteractDataType.Unknown;
		}
		
		return type;
	}

	/**
	 * Get the boolean value of the name value pair object.
	 * Valid data types for the conversion are String and Numeric.
	 * For string data type value comparison is done with "true" or "yes" and for numeric
	 * data type the value is compared with integer value 1 to resolve to boolean true.
	 * @param nvp the name value pair object to be converted to boolean
	 * @return the boolean value of the name value pair.
	 */
	public static Boolean getBooleanValue(NameValuePair nvp)
	{
		if (nvp == null)
		{
			return null;
		}
		
		String type = nvp.getValueDataType();
		
		if ("string".equalsIgnoreCase(type))
		{
			String strVal = nvp.getValueAsString();
			
			// A string-typed pair with a null value resolves to false.
			if ("true".equalsIgnoreCase(strVal) || "yes".equalsIgnoreCase(strVal))
			{
				return Boolean.TRUE;
			}
			
			// Try to see if we can convert
			try {
				Double d = Double.valueOf(strVal);
				// Numeric text is truncated: "1.9" is true but "0.99" is false.
				if (d.intValue() == 1)
				{
					return Boolean.TRUE;
				}
			}
			catch (Exception e)
			{
				// Does not match so exceptions can be ignored
			}
			
			return Boolean.FALSE;
		}
		else if ("numeric".equalsIgnoreCase(type))
		{
			Double numVal = nvp.getValueAsNumeric();
			// Truncation applies here too: 1.5 is true and 2.0 is false.
			return (numVal != null && numVal.intValue() == 1) ? true : false;
		}
		
		// Default is null
		return null;

	}

	/**
	 * Returns the value associated with the NVP as an object.
	 * @param nvp the name value pair to get the value from.
	 * @return the value as an object
	 */

    public static Object getValue(NameValuePair nvp)
	{
		if (nvp == null)
		{
			return null;
		}
		
		String type = nvp.getValueDataType();
		
		if ("string".equalsIgnoreCase(type))
		{
			return nvp.getValueAsString();
		}
		else if ("numeric".equalsIgnoreCase(type))
		{
			return nvp.getValueAsNumeric();
		}
		else if ("datetime".equalsIgnoreCase(type))
		{
			return nvp.getValueAsDate();
		}

		Serializable[] args = {type};
		Exception ex = new SystemException(InteractErrorCode.NAME_VALUE_PAIR_HAS_INVALID_DATA_TYPE, args);
		_logger.warn(ex.getLocalizedMessage());
		
		// Pick anyways.
		if (nvp.getValueAsString() != null)
		{
			return nvp.getValueAsString();
		}
		
		if (nvp.getValueAsNumeric() != null)
		{
			return nvp.getValueAsNumeric();
		}

		if (nvp.getValueAsDate() != null)
		{
			return nvp.getValueAsDate();
		}

		return null;
	}

    /**
     * A collection is reduced to its first element in iteration order, or to null when it is
     * empty.
     */
    private static Object getValueForNVP(Object value) {
        Object retValue = value;
        if(value instanceof Collection){
            Collection valCol = (Collection)value;
            if(valCol.size() >= 1){
                Iterator valIt = valCol.iterator();
                retValue = valIt.next();
            } else {
                retValue = null;
            }
        }
        return retValue;
    }

    /**
	 * Convenience method to allow for building a NameValuePair from simple
	 * parameters.
	 * 
	 * @param name value for the name
	 * @param value value for the value
	 * @param type -
	 *            possible values included the constants { "Date", "String",
	 *            "Double", or "Unknown"}.
	 * @return The resulting name value pair.
	 */
    public static NameValuePair buildNVP(String name, Object value, InteractDataType type) {
        NameValuePairImpl nvp = new NameValuePairImpl();
        nvp.setName(name);

        if (type == null || type == InteractDataType.Unknown) {
            type = resolveDataType(getValueForNVP(value));
        }

        if (value instanceof Collection) {
            // Only collections with more than one element are stored whole; a single element
            // becomes a scalar value.
            if (((Collection)value).size() > 1) {
                nvp.setValueAsCollection((Collection<Object>)value);
            }
        }

        Object nvpValue = getValueForNVP(value);

        switch (type) {
            case String:
                // These casts throw ClassCastException if an explicit type does not match the
                // value's class.
                nvp.setValueAsString((nvpValue == null) ? null : (String) nvpValue);
                nvp.setValueDataType("string");
                break;
            case Double:
                nvp.setValueAsNumeric((nvpValue == null) ? null : ((Number) nvpValue).doubleValue());
                nvp.setValueDataType("numeric");
                break;
            case Date:
                nvp.setValueAsDate((nvpValue == null) ? null : (Date) nvpValue);
                nvp.setValueDataType("datetime");
                break;
            case Unknown: default:
                // The Unknown case uses the whole original value, so a collection is stored as its
                // toString text and no data type is set.
                if (value != null) {
                    nvp.setValueAsString(String.valueOf(value));
                }
        }

        return nvp;
    }

    /**
     * Resolves data type of value object. Supported data types are Date, String
     * and Number.
     * @param value object whose data type needs to be resolved.
     * @return InteractDataType
     */
    public static InteractDataType resolveDataType(Object value) {
        InteractDataType type = InteractDataType.Unknown;
        if (value instanceof String) {
            type = InteractDataType.String;
        } else if (value instanceof Number) {
            type = InteractDataType.Double;
        } else if (value instanceof Date) {
            type = InteractDataType.Date;
        } else {
            type = InteractDataType.Unknown;
        }
        return type;
    }

    /**
	 * Parse a string representation of NVP pairs into an array of
	 * NameValuePairImpl objects.
	 * 
	 * @param parms 
	 * 		The String representation of NV Pairs
	 * @return an array of NameValuePairs
	 * @throws InvalidInputDataException if invalid data supplied.
	 */
	public static NameValuePairImpl[] parseParamsToNVPImpls(String parms, String audienceIdOrParameter)
	throws InvalidInputDataException {
		
		NameValuePair[] nvps = parseParams(parms, audienceIdOrParameter);
		
		if (nvps == null)
		{
			return null;
		}
		
		NameValuePairImpl[] nvpImpls = new NameValuePairImpl[nvps.length];
		for (int idx = 0; idx < nvps.length; idx++)
		{
			nvpImpls[idx] = (NameValuePairImpl)nvps[idx];
		}
		
		return nvpImpls;
	}


	/**
	 * @param params
	 *            The String representation of NV Pairs
	 * @param audienceIdOrParameter "audienceId" or "parameters", used in the messages
	 * @return an array of NameValuePairs
	 * @throws InvalidInputDataException with information specific to the raw
	 *         request
	 */
	// CHECKSTYLE:OFF
	public static NameValuePair[] parseParams(String params, String audienceIdOrParameter)
	throws InvalidInputDataException {

		if (params == null || params.length() == 0)
		{
			return null;
		}

		List<NameValuePair> list = new ArrayList<NameValuePair>();

		NameValuePair nvp;
		
		StringTokenizer topParse = new StringTokenizer(params, ";");
		while ( topParse.hasMoreTokens() )
		{
			String entry = topParse.nextToken();
			
			if ( entry == null || entry.trim().length() == 0)
			{
				continue;	// Ignore blank entry
			}
			
			String[] paramComponents = entry.split(",");
			
			// Error codes depend on whether the label ends with "parameters" or "audienceId". With
			// any other label nothing is thrown here, and a short entry then fails on the array
			// access below.
			if (paramComponents.length != 3)
			{
				if (audienceIdOrParameter.endsWith("parameters"))
				{
			        String errorMessage = AdvisoryMessageCodesUtil.createMsg(
			            AdvisoryMessageCodes.INVALID_PARAMETER_FORMAT, entry);
			        throw new InvalidInputDataException(errorMessage);
				}
				else if (audienceIdOrParameter.endsWith("audienceId"))
				{
			        String errorMessage = AdvisoryMessageCodesUtil.createMsg(
			            AdvisoryMessageCodes.INVALID_AUDIENCEID_FORMAT, entry);
			        throw new InvalidInputDataException(errorMessage);
				}
			}
			
			String paramName 		= paramComponents[0].trim();
			String paramValueStr 	= paramComponents[1].trim();
			// Types are lowercased, so "Numeric" is accepted in this path, unlike in
			// InteractServiceImpl.
			String paramType 		= paramComponents[2].trim().toLowerCase();
			validateBuiltInParameters(paramName, paramType);
			
			nvp = new NameValuePairImpl();
			nvp.setName(paramName);
			nvp.setValueDataType(paramType);
			
			if (paramType.equals("numeric"))
			{
				if (paramValueStr != null)
				{
					try {
						nvp.setValueAsNumeric(Double.valueOf(paramValueStr));
					} catch (NumberFormatException nfe) {
						if (audienceIdOrParameter.endsWith("parameters"))
						{
					        String errorMessage = AdvisoryMessageCodesUtil.createMsg(
					            AdvisoryMessageCodes.INVALID_PARAMETER_VALUE, entry, paramValueStr);
					        throw new InvalidInputDataException(errorMessage);
						}
						else if (audienceIdOrParameter.endsWith("audienceId"))
						{
					        String errorMessage = AdvisoryMessageCodesUtil.createMsg(
					            AdvisoryMessageCodes.INVALID_AUDIENCEID_VALUE, entry, paramValueStr);
					        throw new InvalidInputDataException(errorMessage);
						}
					}
				}
			}
			else if (paramType.equals("datetime"))
			{
				if (paramValueStr != null)
				{
					try {
						// Dates are read in the JVM's default time zone. The default
						// SimpleDateFormat is lenient, so out-of-range fields roll over instead of
						// failing.
						SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
						Calendar dt = Calendar.getInstance();
						dt.setTime(dateFormat.parse(paramValueStr));
						nvp.setValueAsDate(dt.getTime());
					} catch (ParseException pe) {
						if (audienceIdOrParameter.endsWith("parameters"))
						{
					        String errorMessage = AdvisoryMessageCodesUtil.createMsg(
					            AdvisoryMessageCodes.INVALID_PARAMETER_VALUE, entry, paramValueStr);
					        throw new InvalidInputDataException(errorMessage);
						}
						else if (audienceIdOrParameter.endsWith("audienceId"))
						{
					        String errorMessage = AdvisoryMessageCodesUtil.createMsg(
					            AdvisoryMessageCodes.INVALID_AUDIENCEID_VALUE, entry, paramValueStr);
					        throw new InvalidInputDataException(errorMessage);
						}
					}
				}
			}
			else if (paramType.equals("string"))
			{
				// 
				// Allow empty parameters
				//
				if (paramValueStr != null)
				{
					nvp.setValueAsString(paramValueStr);
				}
			}
			else
			{
				// With a label matching neither suffix, an unknown type is kept with no value set.
				if (audienceIdOrParameter.endsWith("parameters"))
				{
			        String errorMessage = AdvisoryMessageCodesUtil.createMsg(
			            AdvisoryMessageCodes.INVALID_PARAMETER_TYPE, entry, paramType);
			        throw new InvalidInputDataException(errorMessage);
				}
				else if (audienceIdOrParameter.endsWith("audienceId"))
				{
			        String errorMessage = AdvisoryMessageCodesUtil.createMsg(
			            AdvisoryMessageCodes.INVALID_AUDIENCEID_TYPE, entry, paramType);
			        throw new InvalidInputDataException(errorMessage);
				}
			}
			
			if (nvp != null)
			{
				list.add(nvp);
			}
		}
		
		if (list.isEmpty())
		{
			return null;
		}
		
		return list.toArray(new NameValuePair[0]);
	}

	/**
	 * a utility methods to check whether built-in parameter values are in valid format or not.
	 * @param paramName the name of String
	 * @param paramType the type of String
	 * @throws InvalidInputDataException if the type conflicts with the type expected for a built-in parameter
	 */
	public static void validateBuiltInParameters (String paramName, String paramType) 
	throws InvalidInputDataException {
		String expectedParamType = ReservedParameters.validateBuiltInParameters(paramName, paramType);
		if (! "".equals(expectedParamType))
		{
	        String errorMessage = AdvisoryMessageCodesUtil.createMsg(
	            AdvisoryMessageCodes.INVALID_BUILDT_IN_PARAMETER_TYPE, paramName, expectedParamType, paramType);
	        throw new InvalidInputDataException(errorMessage);
		}
	}

	// CHECKSTYLE:ON

}
