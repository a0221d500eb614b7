package com.pridaria.interact.treatment.optimization;

/**
 * Data types of session parameters and offer attributes.
 * The ordinals match the attribute type IDs of a deployment (1 String, 2 Number, 3 Date),
 * so callers may compare a type ID with {@link #ordinal()}.
 */
public enum InteractDataType {
	/**
	 * Ordinal 0, so no deployment attribute type ID ever matches Unknown.
	 */
	Unknown,
	String,
	Double,
	Date
}
