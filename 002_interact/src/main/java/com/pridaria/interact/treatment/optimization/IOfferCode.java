package com.pridaria.interact.treatment.optimization;

import java.util.List;

/**
 * An offer code, made of one or more code parts.
 * Implementations compare codes part by part (see {@link Object#equals(Object)}).
 */
public interface IOfferCode {

	/**
	 * @return the number of code parts
	 */
	public int getPartCount();

	/**
	 * @return the code parts in order; the list may not be modified
	 */
	public List<String> getParts();
}
