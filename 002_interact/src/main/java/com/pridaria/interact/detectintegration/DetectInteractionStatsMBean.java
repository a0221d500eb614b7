/*
 * Management interface for two call types, PostEventsAndGetStateData and GetAllStateData: for each
 * it gives call and failure counts, average and high-water-mark times in milliseconds, plus a
 * reset.
 */
package com.pridaria.interact.detectintegration;

public interface DetectInteractionStatsMBean {
	

	long getAvgPostEventsAndGetStateDataTimeMillis();

	long getNumOfPostEventsAndGetStateDataCalls();
	
	long getFailedNumOfPostEventsAndGetStateDataCalls();
	
	long getHighWaterMarkPostEventsAndGetStateDataTimeMillis();


	long getAvgGetAllStateDataTimeMillis();

	long getNumOfGetAllStateDataCalls();
	
	long getFailedNumOfGetAllStateDataCalls();
	
	long getHighWaterMarkGetAllStateDataTimeMillis();

	void reset();

}
