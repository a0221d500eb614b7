/*
 * Gives tasks in this package their shared job resources: configuration, connection manager,
 * entity registry, executors, job progress, the fork/join tracker, a counter and report trackers.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.patternetl.app.conf.IConfiguration;
import com.pridaria.interact.patternetl.datamodel.EntityRegistry;
import com.pridaria.interact.patternetl.job.JobModificationCountsTracker;
import com.pridaria.interact.patternetl.notifications.IJobProgress;
import com.pridaria.interact.patternetl.report.IPatternTracker;
import com.pridaria.interact.patternetl.util.BoundedExecutor;
import com.pridaria.interact.patternetl.util.ConnectionManager;

import java.util.concurrent.ExecutorService;

public interface IJobExecutionContext {
	public IConfiguration getConfiguration();
	public ConnectionManager getConManager();
	public EntityRegistry getEntityReg();
	/**
	 * The scheduler tasks submit their CancellableTask wrappers to the executor returned here.
	 */
	public ExecutorService getInitExecutor();
	public BoundedExecutor getETLWriterExecutor();
	public IJobProgress getJob();		
	public ForkJoinTask getLastExecutionTask();	
	public long getNextCount();
	public JobModificationCountsTracker getJobModCountsTracker();
	public IPatternTracker getPatTracker();	
}
