/*
 * Contract for a polled monitor: start and stop times, poll period, and the poll action.
 */
package com.pridaria.interact.runtime.monitoring;

import java.util.Date;

public interface IMonitor {
	
	Date getStartTime();
	Date getStopTime();
	
	long getPollPeriod();
	
	void poll();
	
}
