package com.pridaria.interact.treatment.optimization.v2;

import java.util.Set;

/**
 * 
 * This <code>ILearningModel</code> interface defines metadata associated with a learning model.
 *
 */
public interface ILearningModel 
{
	/**
	 * Name of the RTLearningModelID column
	 */
	public static final String CH_COLUMN_NAME = "RTLearningModelID";
	/**
	 * 
 	 * @return the learning model name
	 */
 	public String getName();
	/** 
	 * 
	 * @return the learning model description
	 */
	public String getDescription();
	/**
	 * 
	 * @return the learning model ID
	 */
	public long getLearningModelID();
	/**
	 * 
	 * @return Set of the attribute names used by the learning model
	 */
    Set<String> getAttributes();
}
