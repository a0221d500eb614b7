package com.pridaria.interact.api;

import com.pridaria.interact.exceptions.InvalidInputDataException;

import java.util.Date;

/**
 * A named, typed value passed to or returned from the integrated system (audience ID fields, event
 * parameters, profile fields, offer attributes).
 * <p>
 * The value data type is one of {@link #DATA_TYPE_STRING}, {@link #DATA_TYPE_NUMERIC} or
 * {@link #DATA_TYPE_DATETIME}; only the getter of that type returns the value.
 */
public interface NameValuePair
{
    /** Data type name of a text value. */
    public static final String DATA_TYPE_STRING = "string";
    /** Data type name of a number, held as a Double. */
    public static final String DATA_TYPE_NUMERIC = "numeric";
    /** Data type name of a date and time. */
    public static final String DATA_TYPE_DATETIME = "datetime";

    /**
     * Gets the name of this pair.
     * @return the name
     */
    public String getName();

    /**
     * Sets the name of this pair.
     * @param name the name
     */
    public void setName(String name);

    /**
     * Gets the data type of the value: "string", "numeric" or "datetime".
     * @return the value data type
     */
    public String getValueDataType();

    /**
     * Sets the data type of the value.
     * @param valueDataType "string", "numeric" or "datetime"
     */
    public void setValueDataType(String valueDataType);

    /**
     * @return the value of a "string" pair, or null
     */
    public String getValueAsString();

    /**
     * Returned only by getValueAsString, and only while the pair's data type is "string".
     */
    public void setValueAsString(String valueAsString);

    /**
     * @return the value of a "numeric" pair, or null
     */
    public Double getValueAsNumeric();

    /**
     * Any number is held as a Double, so an audience ID sent as "2" with type "numeric" reads back
     * as 2.0 once validate converts it.
     */
    public void setValueAsNumeric(Double valueAsNumeric);

    /**
     * @return the value of a "datetime" pair, or null
     */
    public Date getValueAsDate();

    /**
     * Returned only by getValueAsDate while the data type is "datetime". Each getter may return
     * null, so callers must check.
     */
    public void setValueAsDate(Date valueAsDate);

    /**
     * Sets name, type and value from raw request input, converting the value to the type.
     *
     * @param name the name
     * @param valueDataType "string", "numeric" or "datetime"
     * @param value the raw value (text, number or date)
     * @param nodeName the request field the pair came from ("audienceID" or a parameters field), used in the message
     * @throws InvalidInputDataException if the type is not supported or the value does not convert to it
     */
    public void validate(String name, String valueDataType, Object value, String nodeName)
            throws InvalidInputDataException;
}
