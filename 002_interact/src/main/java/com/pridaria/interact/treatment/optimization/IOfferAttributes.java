package com.pridaria.interact.treatment.optimization;

import java.util.Set;

/**
 * The attributes of an offer, addressed by attribute name.
 */
public interface IOfferAttributes {

	/**
	 * @return the names of the attributes
	 */
	public Set<String> getParameterNames();

	/**
	 * @param parameterName the attribute name
	 * @return the attribute's value (String, Double or Date), or null
	 */
	public Object getValue(String parameterName);
}
