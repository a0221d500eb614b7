package com.pridaria.interact.eventhandler;

import java.util.Map;

/**
 * Provides a mechanism to evaluate a condition which must be satisfied in order to 
 * apply the associated pattern to the current event.
 *
 */
public interface ICondition 
{
	/** This provides a special value to be just checked against */
	public static final Object ANY_VALUE = new Object();

	/** Returns an ID associated with this condition */
	public int getId();
	
	/** 
	 * Evaluate constraint with specified event parameters
	 * @param eventParameters 
	 * @return true if constraints in the condition have been met.
	 */
	public boolean evaluate(Map<String, Object> eventParameters);
}
