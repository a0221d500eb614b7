package com.pridaria.interact.treatment.optimization;

import java.util.Set;

/**
 * The visitor's session data: profile columns, event parameters and values set by the API,
 * each addressed by its parameter name.
 */
public interface IInteractSessionData {

	/**
	 * @return the names of all parameters held by the session
	 */
	public Set<String> getParameterNames();

	/**
	 * @param parameterName the parameter name
	 * @return the parameter's value, or null if the session has no such parameter
	 */
	public Object getValue(String parameterName);

	/**
	 * Sets (or replaces) a parameter's value.
	 * 
	 * @param parameterName the parameter name
	 * @param value the new value; null clears it
	 */
	public void setValue(String parameterName, Object value);

	/**
	 * @param parameterName the parameter name
	 * @return the data type of the parameter's value
	 */
	public InteractDataType getDataType(String parameterName);
}
