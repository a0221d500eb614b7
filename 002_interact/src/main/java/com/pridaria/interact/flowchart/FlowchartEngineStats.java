/*
 * Keeps engine-wide figures for flowchart runs, the scheduler and process-box thread pools and
 * their two job queues, and exposes them through the MBean getters. Starts are counted on an
 * AtomicLong without locking, while each completion updates the running average and the high mark
 * under the instance lock. The thread and queue setters store the current value and raise the
 * matching high mark when it is exceeded. aggregate folds another FlowchartEngineStatsMBean into
 * this one: counts and thread totals are added, averages are weighted by completion count, and
 * high marks keep the larger value. reset zeroes every figure under the same lock.
 */
package com.pridaria.interact.flowchart;

import com.pridaria.interact.monitoring.AbstractMonitorObject;
import com.pridaria.interact.monitoring.IAggregatableMonitorObject;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Monitor data object for the flowchart engine as a whole
 */
public class FlowchartEngineStats extends AbstractMonitorObject implements FlowchartEngineStatsMBean {
	
	// Execution stats
	private AtomicLong numExecutionsStarted = new AtomicLong();
	/**
	 * Plain long, written only inside synchronized methods or the synchronized block in aggregate.
	 */
	private long numExecutionsCompleted;
	/**
	 * Mean run time in milliseconds over numExecutionsCompleted runs; it stays 0.0 until the first
	 * completion.
	 */
	private double avgExecutionTimeMillis;
	private double highMarkExecutionTimeMillis;
	
	// Scheduler stats
	private int maximumSchedulerThreads;
	/**
	 * Largest value ever passed to setActiveSchedulerThreads since the last reset; it only rises,
	 * except through reset.
	 */
	private int highMarkSchedulerThreads;
	private int activeSchedulerThreads;
	
	// ProcessBox stats
	private int maximumProcessBoxThreads;
	private int highMarkProcessBoxThreads;
	private int activeProcessBoxThreads;
	
	// Queue Stats
	private int numJobsInSchedulerQueue;
	private int maxJobsInSchedulerQueue;
	
	private int numJobsInProcessBoxQueue;
	private int maxJobsInProcessBoxQueue;
	
	/**
	 * Divisor that turns the nanosecond time passed to processExecutionCompletion into
	 * milliseconds.
	 */
	private static final long NANOS_IN_MILLIS = 1000000l;
	
	public FlowchartEngineStats() {
		setTypeName("Flowchart");
		setGroupName("Flowchart Engine Statistics");
	}
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.FlowchartEngineStatsMBean#getNumExecutionsStarted()
	 */
	public long getNumExecutionsStarted() {
		return numExecutionsStarted.get();
	}
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.FlowchartEngineStatsMBean#getNumExecutionsCompleted()
	 */
	public long getNumExecutionsCompleted() {
		return numExecutionsCompleted;
	}
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.FlowchartEngineStatsMBean#getAvgExecutionTimeMillis()
	 */
	public double getAvgExecutionTimeMillis() {
		return avgExecutionTimeMillis;
	}
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.FlowchartEngineStatsMBean#getHighMarkExecutionTimeMillis()
	 */
	public double getHighMarkExecutionTimeMillis() {
		return highMarkExecutionTimeMillis;
	}
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.FlowchartEngineStatsMBean#getMaximumSchedulerThreads()
	 */
	public int getMaximumSchedulerThreads() {
		return maximumSchedulerThreads;
	}
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.FlowchartEngineStatsMBean#getActiveSchedulerThreads()
	 */
	public int getActiveSchedulerThreads() {
		return activeSchedulerThreads;
	}
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.FlowchartEngineStatsMBean#getHighMarkSchedulerThreads()
	 */
	public int getHighMarkSchedulerThreads() {
		return highMarkSchedulerThreads;
	}
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.FlowchartEngineStatsMBean#getMaximumProcessBoxThreads()
	 */
	public int getMaximumProcessBoxThreads() {
		return maximumProcessBoxThreads;
	}
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.FlowchartEngineStatsMBean#getActiveProcessBoxThreads()
	 */
	public int getActiveProcessBoxThreads() {
		return activeProcessBoxThreads;
	}
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.FlowchartEngineStatsMBean#getHighMarkProcessBoxThreads()
	 */
	public int getHighMarkProcessBoxThreads() {
		return highMarkProcessBoxThreads;
	}
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.FlowchartEngineStatsMBean#getCurrentJobsInSchedulerQueue()
	 */
	public int getCurrentJobsInSchedulerQueue() {
		return numJobsInSchedulerQueue;
	}
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.FlowchartEngineStatsMBean#getCurrentJobsInProcessBoxQueue()
	 */
	public int getCurrentJobsInProcessBoxQueue() {
		return numJobsInProcessBoxQueue;
	}	
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.FlowchartEngineStatsMBean#getMaxJobsInSchedulerQueue()
	 */
	public int getMaxJobsInSchedulerQueue() {
		return maxJobsInSchedulerQueue;
	}	
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.FlowchartEngineStatsMBean#getMaxJobsInProcessBoxQueue()
	 */
	public int getMaxJobsInProcessBoxQueue() {
		return maxJobsInProcessBoxQueue;
	}	
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.FlowchartEngineStatsMBean#reset()
	 */
	public synchronized void reset() {
		// Zeroes the high marks and maxima as well as the counts, so peaks start again from the
		// next recorded value.
		numExecutionsStarted.set(0);
		numExecutionsCompleted = 0;
		avgExecutionTimeMillis = 0.0;
		highMarkExecutionTimeMillis = 0.0;
		maximumSchedulerThreads = 0;
		activeSchedulerThreads = 0;
		highMarkSchedulerThreads = 0;
		maximumProcessBoxThreads = 0;
		activeProcessBoxThreads = 0;
		highMarkProcessBoxThreads = 0;
		highMarkSchedulerThreads = 0;
		
		numJobsInSchedulerQueue = 0;
		maxJobsInSchedulerQueue = 0;
		numJobsInProcessBoxQueue = 0;
		maxJobsInProcessBoxQueue = 0;
    }
	
	public void incrementNumExecutionsStarted() {
		// incrementAndGet is atomic, so callers can count starts from many threads without taking
		// the instance lock.
		numExecutionsStarted.incrementAndGet();
	}
	
	/**
	 * Takes a duration in nanoseconds, converts it to milliseconds and folds it into the mean.
	 * Example: a mean of 10 ms over 3 runs plus 6,000,000 ns (6 ms) gives oldTotal 30, count 4 and
	 * a new mean of 36 / 4 = 9 ms; the high mark becomes 6 only if it was lower.
	 */
	public synchronized void processExecutionCompletion(double executionTimeInNanos) {
		// Convert nanos to millis
		executionTimeInNanos = executionTimeInNanos / (double)NANOS_IN_MILLIS;
		
		// The total must be rebuilt from the old count before the increment; using the new count
		// would overstate it.
		double oldTotal = numExecutionsCompleted * avgExecutionTimeMillis;
		numExecutionsCompleted++;
		
		avgExecutionTimeMillis = (oldTotal + executionTimeInNanos)/numExecutionsCompleted;
		
		if (executionTimeInNanos > highMarkExecutionTimeMillis) {
			highMarkExecutionTimeMillis = executionTimeInNanos;
		}
	}

	public void setMaximumSchedulerThreads(int maximumSchedulerThreads) {
		this.maximumSchedulerThreads = maximumSchedulerThreads;
	}

	/**
	 * Stores the current count and raises the high mark when the count exceeds it. Example: calls
	 * with 3, 5 and then 2 leave active at 2 and the high mark at 5.
	 */
	public void setActiveSchedulerThreads(int activeSchedulerThreads) {
		this.activeSchedulerThreads = activeSchedulerThreads;
		if (this.activeSchedulerThreads > highMarkSchedulerThreads) {
			highMarkSchedulerThreads = this.activeSchedulerThreads; }
	}

	public void setMaximumProcessBoxThreads(int maximumProcessBoxThreads) {
		this.maximumProcessBoxThreads = maximumProcessBoxThreads;
	}

	public void setActiveProcessBoxThreads(int activeProcessBoxThreads) {
		this.activeProcessBoxThreads = activeProcessBoxThreads;
		if (this.activeProcessBoxThreads > highMarkProcessBoxThreads) {
			highMarkProcessBoxThreads = this.activeProcessBoxThreads; }
	}
	
	/**
	 * Same pattern for queue depth: maxJobsInSchedulerQueue keeps the deepest value seen since
	 * reset.
	 */
	public void setNumJobsInSchedulerQueue(int numJobsInSchedulerQueue) {
		this.numJobsInSchedulerQueue = numJobsInSchedulerQueue;
		if (this.numJobsInSchedulerQueue > maxJobsInSchedulerQueue) {
			maxJobsInSchedulerQueue = this.numJobsInSchedulerQueue; }
	}
	
	public void setNumJobsInProcessBoxQueue(int numJobsInProcessBoxQueue) {
		this.numJobsInProcessBoxQueue = numJobsInProcessBoxQueue;
		if (this.numJobsInProcessBoxQueue > maxJobsInProcessBoxQueue) {
			maxJobsInProcessBoxQueue = this.numJobsInProcessBoxQueue; }
	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.monitoring.IAggregatableMonitorObject#aggregate(com.pridaria.interact.monitoring.IAggregatableMonitorObject)
	 */
	public void aggregate(IAggregatableMonitorObject monitoredObj) {

		// Objects of any other type are ignored and leave this object unchanged.
		if (monitoredObj instanceof FlowchartEngineStatsMBean) {
			
			// Only this object's lock is held, so the other object's getters are read without its
			// own lock.
			synchronized (this) {
				FlowchartEngineStatsMBean flowchartEngineStatsMBean = (FlowchartEngineStatsMBean)monitoredObj;

				// The read and the set happen together inside the lock, so a start counted by
				// another synchronized path cannot fall between them.
				numExecutionsStarted.set(numExecutionsStarted.get() + flowchartEngineStatsMBean.getNumExecutionsStarted());
				long otherCompleted = flowchartEngineStatsMBean.getNumExecutionsCompleted();
				// This object's count is saved before the sum so that each side's average gets
				// weighted by its own count.
				long ownCompleted = numExecutionsCompleted;
				numExecutionsCompleted += otherCompleted;
				// Each side's average is weighted by its completion count. Example: 10 ms over
				// 1 run and 20 ms over 99 runs gives 19.9 ms.
				if (numExecutionsCompleted > 0) {
					// When both counts are zero the division is skipped and the average keeps its
					// previous value.
					avgExecutionTimeMillis = (ownCompleted * avgExecutionTimeMillis + otherCompleted * flowchartEngineStatsMBean.getAvgExecutionTimeMillis())/numExecutionsCompleted;
				}
				highMarkExecutionTimeMillis = Math.max(highMarkExecutionTimeMillis, flowchartEngineStatsMBean.getHighMarkExecutionTimeMillis());
				// Pool sizes and active thread counts are added across objects, while thread high
				// marks keep the larger value. Example: pools of 4 and 6 give 10.
				maximumSchedulerThreads += flowchartEngineStatsMBean.getMaximumSchedulerThreads();
				activeSchedulerThreads += flowchartEngineStatsMBean.getActiveSchedulerThreads();
				highMarkSchedulerThreads = Math.max(highMarkSchedulerThreads, flowchartEngineStatsMBean.getHighMarkSchedulerThreads());
				
				maximumProcessBoxThreads += flowchartEngineStatsMBean.getMaximumProcessBoxThreads();
				activeProcessBoxThreads += flowchartEngineStatsMBean.getActiveProcessBoxThreads();
				highMarkProcessBoxThreads = Math.max(highMarkProcessBoxThreads, flowchartEngineStatsMBean.getHighMarkProcessBoxThreads());
			
				// Only the queue maxima are merged; the current queue depths keep this object's
				// values.
				maxJobsInProcessBoxQueue = Math.max(maxJobsInProcessBoxQueue, flowchartEngineStatsMBean.getMaxJobsInProcessBoxQueue());
				maxJobsInSchedulerQueue = Math.max(maxJobsInSchedulerQueue, flowchartEngineStatsMBean.getMaxJobsInSchedulerQueue());
			}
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
