/*
 * Fans out the copy of pattern state tables: for each audience-level-to-pattern-state-table entry
 * in the configuration it builds a CopyPatStateTask wrapped in a CancellableTask. Each task is
 * registered with the fork-join tracker and later submitted to the init executor. Cancellation is
 * checked before any work and again before submitting.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.JobCancelException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class CopyPatStateSchedulerTask extends CallableContext implements Callable<Void>{

	
	protected final InteractLogger logger = InteractLogger.getLogger(this.getClass());
	
	/**
	 * Must be set through setForkJoinTask before call() runs, because scheduling uses it without a
	 * null check.
	 */
	private ForkJoinTask forkTask = null; 
	public void setForkJoinTask(ForkJoinTask forkTask){
		this.forkTask = forkTask;
	}
	
	public CopyPatStateSchedulerTask(IJobExecutionContext jobExecutionContext){ 
		super(jobExecutionContext);
	}

	@Override
	public Void call() throws Exception {
		if(logger.isDebugEnabled()){
			logger.debug("Started Task: "+this.getClass().getName());
		}
		jobExecutionContext.getJob().canContinue();
		scheduleCopyPatStateTasks();
		
		return null;
	}
	
	private void scheduleCopyPatStateTasks() throws JobCancelException{
		
		if(logger.isDebugEnabled()){
			logger.debug("Scheduling tasks to copy pattern state tables");
		}
		
		// Collects all tasks first, so every one is registered with forkTask before any is
		// submitted.
		List<Task> taskList = new LinkedList<Task>();
		Iterator<Map.Entry<String, String>> it = jobExecutionContext.getConfiguration().getAudLevelToPatStateTableIterator();
		// An empty iterator schedules nothing and the method simply returns.
		while(it.hasNext()){
			Map.Entry<String, String> entry = it.next();
			CopyPatStateTask copyPatStateTask = new CopyPatStateTask(
					jobExecutionContext,
					entry.getKey(),
					entry.getValue()
			);
			
			Task task = new CancellableTask(copyPatStateTask);
			forkTask.addIncomingTask(task);
			
			taskList.add(task);
		}
		
		// If the job was cancelled meanwhile, this throws and no task is submitted, although all
		// are already registered with forkTask.
		jobExecutionContext.getJob().canContinue();
		
		Iterator<Task> taskIt = taskList.iterator();
		while(taskIt.hasNext()){
			jobExecutionContext.getInitExecutor().submit(taskIt.next());
		}
	}
}
