package com.pridaria.interact.eventhandler.triggeredmessage.monitoring;

/**
 * Management view of GatewayStats, where requests and completions are counted separately.
 */
public interface GatewayStatsMBean {
	/**
	 * Number of validation requested so far.
	 */
	long getNumValidationRequest();
	
	/**
	 * Number of messages validated.
	 */
	long getNumValidated();
	/**
	 * Average time spent validating messages.
	 */
	float getAvgValidationTime();
	
	/**
	 * Number of delivery requests to the endpoint.
	 */
	long getNumDeliveryRequest();
	/**
	 * Number of messages successfully delivered to the endpoint.
	 */
	long getNumDelivered();
	/**
	 * Average time spent delivering messages to the endpoint.
	 */
	float getAvgDeliveryTime();
	
	/**
	 * Reset the statistics.
	 */
	void reset();
}
