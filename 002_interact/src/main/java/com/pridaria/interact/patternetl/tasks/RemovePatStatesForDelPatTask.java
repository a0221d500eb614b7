/*
 * Logs its start at debug level, asks the job in the shared execution context whether it can
 * continue, and returns null; the IC id given to the constructor is kept in a public field that
 * call does not read.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;

import java.util.concurrent.Callable;

public class RemovePatStatesForDelPatTask extends CallableContext implements Callable<Void> {

	protected final InteractLogger logger = InteractLogger.getLogger(this.getClass());
	public final long ICId;

	public RemovePatStatesForDelPatTask(long icid, IJobExecutionContext jobExecutionContext) {
		super(jobExecutionContext);
		this.ICId = icid;
	}

	@Override
	public Void call() throws Exception {

		if(logger.isDebugEnabled()) {
			logger.debug("Started Task: " + this.getClass().getName());
		}
		jobExecutionContext.getJob().canContinue();

		return null;
	}
}
