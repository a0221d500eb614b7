/*
 * Management view of triggered-message statistics: a count and an average time for each processing
 * stage, the count of timed-out flowchart waits, and a reset.
 */
package com.pridaria.interact.eventhandler.triggeredmessage.monitoring;

public interface TriggeredMessageStatsMBean {
	int getProcessSuccessCount();
	float getAvgSuccessProcessTime();
	
	int getProcessErrorCount();
	float getAvgErrorProcessTime();
	
	int getSelectBranchCount();
	float getAvgSelectBranchTime();
	
	int getSelectOfferCount();
	float getAvgSelectOfferTime();
	
	int getSelectChannelCount();
	float getAvgSelectChannelTime();
	
	int getFlowchartWaitCount();
	float getAvgFlowchartWaitTime();
	int getWaitFlowchartTimeoutCount();
	
	void reset();
}
