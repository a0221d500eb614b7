/*
 * JMX view of gateway received and processed counts, average time and reset.
 */
package com.pridaria.interact.api.activityorchestrator;

public interface GatewayStatsMBean {
	public long getNumReceived();
	public long getNumProcessed();
	public float getAvgProcessTime();
	public void reset();
}
