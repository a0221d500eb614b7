package com.pridaria.interact.treatment.optimization;

/**
 * A rule's advanced-option expression (predicate) and how it is used.
 */
public interface IPredicate {

	/**
	 * @return the expression text
	 */
	public String getPredicate();

	/**
	 * @return the ordinal of the {@link com.pridaria.interact.runtime.types.EnableState} telling whether
	 * the expression is unused, a boolean filter or a score
	 */
	public int getEnableStateId();
}
