package com.pridaria.interact.session;

import java.io.Serializable;
import java.util.Date;

/**
 * A real-time attribute of a deployment: a session parameter that expressions may use before the
 * API sets it, in which case its default value stands in.
 */
public class RealTimeAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long attributeId;
	private final String attributeName;
	private final int dataType;
	private final Object defaultValue;

	/**
	 * Of the three defaults, the one matching the data type is kept. The type IDs are those of
	 * offer attributes: 2 (number) and 4 (currency) keep the number, 3 the date, any other the string.
	 */
	public RealTimeAttribute(long attributeId, String attributeName, int dataType,
			String defaultValueString, Double defaultValueNumeric, Date defaultValueDate) {
		this.attributeId = attributeId;
		this.attributeName = attributeName;
		this.dataType = dataType;
		// Defaults that do not match the type are dropped: type 4 with only a string default keeps
		// null.
		if (dataType == 2 || dataType == 4) {
			defaultValue = defaultValueNumeric;
		} else if (dataType == 3) {
			defaultValue = defaultValueDate;
		} else {
			defaultValue = defaultValueString;
		}
	}

	/**
	 * For a data type given as text (a test run's XML): the type ID itself, or a type name such as
	 * "String", "Numeric" or "DateTime".
	 */
	public RealTimeAttribute(long attributeId, String attributeName, String dataType,
			String defaultValueString, Double defaultValueNumeric, Date defaultValueDate) {
		this(attributeId, attributeName, toTypeId(dataType), defaultValueString, defaultValueNumeric, defaultValueDate);
	}

	private static int toTypeId(String dataType) {
		String type = dataType == null ? "" : dataType.trim().toLowerCase();
		// The string is trimmed and lower-cased first, so " 3 " gives 3. "-1" does not match and
		// is read as a name, which gives 1.
		if (type.matches("\\d+")) {
			return Integer.parseInt(type);
		} else if (type.contains("date") || type.contains("time")) {
			return 3;
		} else if (type.startsWith("num") || type.startsWith("double") || type.startsWith("float")
				|| type.startsWith("int") || type.startsWith("currency")) {
			return 2;
		}
		// Null, empty and names like "String" or "text" all give 1, which keeps the string
		// default.
		return 1;
	}

	public long getAttributeId() {
		return attributeId;
	}

	public String getAttributeName() {
		return attributeName;
	}

	/**
	 * @return the default value of the attribute's data type, or null when none was given
	 */
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public String toString() {
		return "RealTimeAttribute[" + attributeId + ", " + attributeName + ", type " + dataType + ", default=" + defaultValue + "]";
	}
}
