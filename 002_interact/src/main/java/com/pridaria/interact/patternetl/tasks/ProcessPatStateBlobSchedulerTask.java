/*
 * Fans out pattern-state blob processing, one task per entry in the configured
 * audience-level-to-pattern-state-table map, using only the entry's key. For each level it builds
 * a ProcessPatStateBlobTask, wraps it in a CancellableTask and registers it with the shared
 * ForkJoinTask. Only after the loop does it submit every wrapper to the init executor.
 * setForkJoinTask must be called first whenever the map has entries.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class ProcessPatStateBlobSchedulerTask extends CallableContext implements Callable<Void> {

	protected final InteractLogger logger = InteractLogger.getLogger(getClass());

	private ForkJoinTask forkJoinTask;

	/**
	 * @param forkJoinTask the forkJoinTask to set
	 */
	public void setForkJoinTask(ForkJoinTask forkJoinTask) {
		this.forkJoinTask = forkJoinTask;
	}

	public ProcessPatStateBlobSchedulerTask(IJobExecutionContext jobExecutionContext){
		super(jobExecutionContext);
	}

	@Override
	public Void call() throws Exception {

		if (logger.isDebugEnabled()) {
			logger.debug("Started Task: " + getClass().getName());
		}
		jobExecutionContext.getJob().canContinue();

		List<Task> taskList = new LinkedList<Task>();
		Iterator<Map.Entry<String, String>> it = jobExecutionContext.getConfiguration().getAudLevelToPatStateTableIterator();

		while(it.hasNext()){

			// Checked before each audience level, so the job is looked at between entries as well
			// as once at the start.
			jobExecutionContext.getJob().canContinue();

			Map.Entry<String, String> entry = it.next();

			String audLevelName = entry.getKey();

			ProcessPatStateBlobTask patStateBlobProcesor = new ProcessPatStateBlobTask(jobExecutionContext, audLevelName);
			patStateBlobProcesor.setForkJoinTask(this.forkJoinTask);
			CancellableTask processPatStateBlobTask = new CancellableTask(patStateBlobProcesor);
			forkJoinTask.addIncomingTask(processPatStateBlobTask);

			taskList.add(processPatStateBlobTask);

		}

		ExecutorService executor = jobExecutionContext.getInitExecutor();
		Iterator<Task> itTask = taskList.iterator();


		while (itTask.hasNext()){
			executor.submit(itTask.next());
		}
		return null;
	}
}
