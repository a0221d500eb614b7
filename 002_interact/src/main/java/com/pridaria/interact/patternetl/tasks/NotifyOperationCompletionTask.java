/*
 * Tells the job that its operation finished by calling notifyCompletion on the context's
 * IJobProgress, after an optional debug line; it returns null and does nothing else.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.job.JobExecutionContext;

import java.util.concurrent.Callable;

public class NotifyOperationCompletionTask extends CallableContext implements Callable<Void>{
	protected final InteractLogger logger = InteractLogger.getLogger(getClass());

	public NotifyOperationCompletionTask(JobExecutionContext jobExecutionContext) {
		super(jobExecutionContext);
	}

	@Override
	public Void call() throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Started Task: " + getClass().getName());
		}
		// Send notification to Job
		jobExecutionContext.getJob().notifyCompletion();		

		return null;
	}


}
