package com.pridaria.interact.flowchart;

import com.pridaria.interact.logging.InteractLogger;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Custom implementation of the {@link RejectedExecutionHandler} interface that logs every time a rejection happens
 * and then runs the task in the caller's thread.
 */
public class InteractRejectedExecutionHandler implements RejectedExecutionHandler{

	private static final InteractLogger _logger = InteractLogger.getLogger(InteractRejectedExecutionHandler.class);
	private final RejectedExecutionHandler internalHandler;
	
	public InteractRejectedExecutionHandler(){
		// Caller-runs runs the rejected task on the submitting thread, which slows the submitter.
		// The task is dropped if the pool has shut down.
		internalHandler = new ThreadPoolExecutor.CallerRunsPolicy();
	}
	
	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		// Logged at info level every time a task is rejected, before the task runs.
		_logger.info("Task " + r.toString() + " rejected from thread pool " + executor.toString() + ". Will be executed in the same thread");
		internalHandler.rejectedExecution(r, executor);
	}

}
