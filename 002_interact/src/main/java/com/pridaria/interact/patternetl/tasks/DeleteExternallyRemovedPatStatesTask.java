/*
 * Runs as a job task that logs its start at debug level, calls the job's canContinue check once
 * and returns null. It opens no connection and reads or changes no data.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.job.JobExecutionContext;

import java.util.concurrent.Callable;

public class DeleteExternallyRemovedPatStatesTask extends CallableContext implements Callable<Void>{

	protected final InteractLogger logger = InteractLogger.getLogger(getClass());
	
	public DeleteExternallyRemovedPatStatesTask(JobExecutionContext jobExecutionContext)
	{
		super(jobExecutionContext);
	}

	@Override
	public Void call() throws Exception
	{
		if (logger.isDebugEnabled())
			logger.debug("Started Task: " + getClass().getName());

		jobExecutionContext.getJob().canContinue();
		return null;
	}
	
}
