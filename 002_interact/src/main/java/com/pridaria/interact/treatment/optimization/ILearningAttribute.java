package com.pridaria.interact.treatment.optimization;

/**
 * A profile attribute that learning uses.
 */
public interface ILearningAttribute {

	/**
	 * @return the attribute (session parameter) name
	 */
	public String getName();
}
