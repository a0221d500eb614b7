/*
 * Keeps running statistics over execution times supplied one at a time: request count, running
 * mean, maximum and latest value. Updates and reset are synchronized; the getters read fields
 * without locking.
 */
package com.pridaria.interact.constraints;

public class BasicStats {
	long numberOfRequests;
	double avgExecutionTimeMillis;
	double highWaterMarkForExecutionTime;
	double lastCompletedExecutionTimeMillis;
	
	public synchronized void reset() {
		numberOfRequests =0L;
		avgExecutionTimeMillis=0.0D;
		highWaterMarkForExecutionTime=0.0D;
		lastCompletedExecutionTimeMillis=0.0D;
	}
	
	public synchronized void processExecutionTime(long time) {
		lastCompletedExecutionTimeMillis = time;
		if (time > highWaterMarkForExecutionTime) {
			highWaterMarkForExecutionTime = time;
		}
		// Recovers the old total as count times mean; e.g. mean 10 over 2 requests plus 16 gives
		// (20+16)/3 = 12.
		double oldTotal = numberOfRequests * avgExecutionTimeMillis;
		numberOfRequests++;
		avgExecutionTimeMillis = (oldTotal + time) / numberOfRequests;
	}
	
	public long getNumberOfRequests() {
		return numberOfRequests;
	}

	public double getAvgExecutionTimeMillis() {
		return avgExecutionTimeMillis;
	}

	public double getHighWaterMarkForExecutionTime() {
		return highWaterMarkForExecutionTime;
	}

	public double getLastCompletedExecutionTimeMillis() {
		return lastCompletedExecutionTimeMillis;
	}
}
