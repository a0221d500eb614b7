package com.pridaria.interact.treatment.optimization;

import java.util.HashMap;
import java.util.Map;

/**
 * Obsolete, use {@link ILearningContext} to pass information instead.
 */
public class ClientArgs implements IClientArgs {

	/* ==============================================================================================
	 * Instance variables
	 * ==============================================================================================
	 */

	private Map<Integer, Object> _argMap = new HashMap<Integer, Object>();


	/* ==============================================================================================
	 * Interface implementation
	 * ==============================================================================================
	 */

	/**
	 * Retrieves the Java object based on an integer key.<br><br>
	 * 
	 * @param argumentConstant The key
	 * @return The a Java object corresponding to the key
	 */
	@Override
	public Object getValue(int argumentConstant) {
		// Returns null both for a key never set and for a key explicitly set to null; callers
		// cannot tell the two apart.
		return _argMap.get(argumentConstant);
	}


	/* ==============================================================================================
	 * Public methods
	 * ==============================================================================================
	 */

	/**
	 * Sets an argument into this class.
	 * 
	 * @param argKey The key for the Java object
	 * @param argValue The Java object to be set
	 */
	public void setValue(int argKey, Object argValue) {
		// Setting an existing key replaces its earlier value. The backing map is a plain HashMap,
		// so concurrent setters need outside synchronization.
		_argMap.put(argKey, argValue);
	}

} // End of class
