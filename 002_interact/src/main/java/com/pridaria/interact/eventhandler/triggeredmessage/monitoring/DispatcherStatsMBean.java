package com.pridaria.interact.eventhandler.triggeredmessage.monitoring;

/**
 * Management view of DispatcherStats.
 */
public interface DispatcherStatsMBean {
	/**
	 * Returns the number of dispatches successfully completed.
	 */
	long getNumDispatched();
	
	/**
	 * Returns the number of dispatches requested
	 */
	long getNumRequested();
	
	/**
	 * Returns the average execution time.
	 */
	float getAvgExecutionTime();
	
	/**
	 * Returns the current number of pending requests
	 */
	long getCurrentQueueSize();
	
	/**
	 * Returns the statistics for each gateway as a string representation.
	 */
	String getGatewayInvocation();

	
	/**
	 * Reset all the statistics data.
	 */
	void reset();
}
