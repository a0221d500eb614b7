/*
 * Keeps execution figures for one flowchart: starts on an AtomicLong, and the completed count,
 * mean time, high-water mark and last run time, which processExecutionCompletion updates under the
 * instance lock. aggregateInternal folds a collection of other FlowchartStats into this one,
 * adding their counts, keeping the largest last and peak times and recomputing a mean weighted by
 * completion count. getBaseNameForGrouping joins the type and group names with a bar.
 */
package com.pridaria.interact.flowchart;

import com.pridaria.interact.monitoring.AbstractAggregatableMonitorObject;
import com.pridaria.interact.monitoring.IAggregatableMonitorObject;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

public class FlowchartStats extends AbstractAggregatableMonitorObject implements FlowchartStatsMBean {
	// Execution stats
	private AtomicLong numExecutionsStarted = new AtomicLong();
	private long numExecutionsCompleted;
	private double avgExecutionTimeMillis;
	private double highWaterMarkForExecutionTime;
	/**
	 * Last run time in milliseconds, as set by processExecutionCompletion or raised by
	 * aggregateInternal.
	 */
	private double lastCompletedExecutionTime;
	
	private static final long NANOS_IN_MILLIS = 1000000l;
	
	public FlowchartStats() {
		setTypeName("Flowchart");
		setGroupName("Flowchart Statistics");
	}
	
	/**
	 * The group name is replaced by the IC name, taking the place of the default set by the
	 * no-argument constructor.
	 */
	public FlowchartStats(String fcName, String icName){
		this();
		this.setName(fcName);
		this.setGroupName(icName);
	}
	
	/**
	 * Example: type "Flowchart" and group "IC1" give "Flowchart|IC1".
	 */
	public String getBaseNameForGrouping() {
		return(getTypeName() + "|" + getGroupName());
	}
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.FlowchartStatsMBean#getNumExecutionsStarted()
	 */
	public long getNumExecutionsStarted() {
		return numExecutionsStarted.get();
	}
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.FlowchartStatsMBean#getNumExecutionsCompleted()
	 */
	public long getNumExecutionsCompleted() {
		return numExecutionsCompleted;
	}
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.FlowchartStatsMBean#getAvgExecutionTimeMillis()
	 */
	public double getAvgExecutionTimeMillis() {
		return avgExecutionTimeMillis;
	}
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.FlowchartStatsMBean#getHighWaterMarkForExecutionTime()
	 */
	public double getHighWaterMarkForExecutionTime() {
		return highWaterMarkForExecutionTime;
	}
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.FlowchartStatsMBean#getLastCompletedExecutionTimeMillis()
	 */
	public double getLastCompletedExecutionTimeMillis() {
		return lastCompletedExecutionTime;
	}
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.FlowchartStatsMBean#reset()
	 */
	public synchronized void reset() {
		numExecutionsStarted.set(0);
		numExecutionsCompleted = 0;
		avgExecutionTimeMillis = 0.0;
		highWaterMarkForExecutionTime = 0.0;
		lastCompletedExecutionTime = 0.0;
    }
	
	public void incrementNumExecutionsStarted() {
		numExecutionsStarted.incrementAndGet();
	}
	
	/**
	 * Converts nanoseconds to milliseconds, records the time as the last one, raises the peak when
	 * the time exceeds it, and folds it into the mean. Example: 2 runs with a mean of 4 ms plus
	 * 7,000,000 ns (7 ms) give (8 + 7) / 3 = 5 ms.
	 */
	public synchronized void processExecutionCompletion(double executionTimeInNanos) {
		// Convert nanos to millis
		executionTimeInNanos = executionTimeInNanos / (double)NANOS_IN_MILLIS;
		lastCompletedExecutionTime = executionTimeInNanos;
		
		if (executionTimeInNanos > highWaterMarkForExecutionTime) {
			highWaterMarkForExecutionTime = executionTimeInNanos; }
		
		// The total is built from the count before the increment, so that each earlier run is
		// weighted once.
		double oldTotal = numExecutionsCompleted * avgExecutionTimeMillis;
		numExecutionsCompleted++;
		
		avgExecutionTimeMillis = (oldTotal + executionTimeInNanos)/numExecutionsCompleted;
		
		lastCompletedExecutionTime = executionTimeInNanos;
	}

	/**
	 * Aggregate Flowchart stats from other FlowchartStats objects
	 */
	@Override
	protected void aggregateInternal(Collection<IAggregatableMonitorObject> monitoredObjs) {
		// Accumulates mean × count for each other object. Example, with this object at zero
		// counts: 2 runs at 5 ms and 3 runs at 10 ms give 40 / 5 = 8 ms.
		double totalExeutionTime = 0.0;
		
		for(IAggregatableMonitorObject monitoredObj : monitoredObjs){
			// Entries of any other type are skipped.
			if (monitoredObj instanceof FlowchartStats) {
				FlowchartStats other = (FlowchartStats)monitoredObj;
				numExecutionsCompleted += other.numExecutionsCompleted;
				totalExeutionTime += other.avgExecutionTimeMillis * other.numExecutionsCompleted;
				numExecutionsStarted.addAndGet(other.numExecutionsStarted.get());
				
				// Keeps the largest last-run time across the objects, not the one that finished
				// most recently.
				if (other.lastCompletedExecutionTime > lastCompletedExecutionTime){
					lastCompletedExecutionTime = other.lastCompletedExecutionTime;
				}
				
				if(other.highWaterMarkForExecutionTime > highWaterMarkForExecutionTime){
					highWaterMarkForExecutionTime = other.highWaterMarkForExecutionTime;
				}
			}
		}
		
		// Compute weighted average
		if (numExecutionsCompleted > 0) {
			// The guard avoids dividing by zero; with no completions the mean keeps its previous
			// value.
			avgExecutionTimeMillis = totalExeutionTime / numExecutionsCompleted;
		}
	}
	
	/**
	 * Returns false on every call.
	 */
	@Override
	public boolean sendJMXNotification() {
		return false;
	}
}
