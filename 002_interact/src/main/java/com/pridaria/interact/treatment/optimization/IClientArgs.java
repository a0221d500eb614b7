package com.pridaria.interact.treatment.optimization;

/**
 * Arguments of a client call handed to the learning implementation, keyed by an integer.
 * Key 1 carries the number of offers requested.
 */
public interface IClientArgs {

	/**
	 * @param argumentConstant the key
	 * @return the argument stored under the key, or null
	 */
	public Object getValue(int argumentConstant);
}
