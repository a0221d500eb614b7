/*
 * Declares the read-only figures a JMX interface exposes for flowchart execution: run counts,
 * average and peak run times, thread counts and queue depths for the scheduler and process-box
 * pools, and a reset.
 */
package com.pridaria.interact.flowchart;

/**
 * Under JMX standard MBean rules, each getter becomes a read-only attribute.
 */
public interface FlowchartEngineStatsMBean {

	public long getNumExecutionsStarted();

	public long getNumExecutionsCompleted();

	public double getAvgExecutionTimeMillis();

	public double getHighMarkExecutionTimeMillis();

	public int getMaximumSchedulerThreads();

	public int getActiveSchedulerThreads();

	public int getHighMarkSchedulerThreads();

	public int getMaximumProcessBoxThreads();

	public int getActiveProcessBoxThreads();

	public int getHighMarkProcessBoxThreads();

	public int getCurrentJobsInSchedulerQueue();

	public int getMaxJobsInSchedulerQueue();

	public int getCurrentJobsInProcessBoxQueue();

	public int getMaxJobsInProcessBoxQueue();

	public void reset();

}
