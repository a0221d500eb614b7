package com.pridaria.interact.treatment.optimization.impl;

import com.unica.campaign.core.exceptions.checked.SystemException;

/**
 * Interface for retrieving offer stats data.
 * implementations may get their data from the running offer serving engine or it may load
 * the offer performance data from some other source and create the equivalent offer
 * performance data structure.
 * 
 */
public interface IOfferStatsAggregator {
	/**
	 * Initialize the offer stats implementation.
	 * 
	 * @param applicationName The name of the learning application (can be used internally to get config information.)
	 * @param configStr
	 * @param examplePath
	 * @throws SystemException
	 */
	public void initialize(String applicationName, String configStr,  String examplePath) throws SystemException;
	
	/**
	 * Shuts down the aggregator.
	 *
	 */
	public void shutdown();
	
	/**
	 * Returns a representation of the offer stats as needed for scoring and optimization.
	 * @return an OfferPerformance object
	 */
	public OfferPerformance getOfferPerformance();
	
}
