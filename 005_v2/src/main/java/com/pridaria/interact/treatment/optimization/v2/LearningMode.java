package com.pridaria.interact.treatment.optimization.v2;

/**
 * Defines the learning mode of a treatment.
 *
 */
public enum LearningMode
{
	/**
	 * Undefined learning mode
	 */
	Undefined,
	/**
	 * Inherited learning mode
	 */
	Inherit,
	/**
	 * Learning is turned off.
	 */
	LearningOff,
	/**
	 * Learning is turned on
	 */
	LearningOn;
	/** 
	 * 
	 * Constant denoting the RTLearningMode column name. 
	*/
	public static final String CH_COLUMN_NAME = "RTLearningMode";
}
