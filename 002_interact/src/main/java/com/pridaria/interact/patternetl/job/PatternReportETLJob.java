/*
 * Builds a chain of nine ForkJoinTask stages that move pattern state data into the report tables,
 * starts it, and later tears it down. begin() creates a JobExecutionContext from the configuration
 * and the shared JobProgressTracker. It then gives each stage its incoming tasks and the outgoing
 * tasks it hands to the init or ETL writer executor, and links scheduler tasks to a later stage
 * through setForkJoinTask. Finally it submits only the first stage's incoming tasks. end() is
 * meant to follow begin(): it shuts the executors down, waits, repairs temp tables and status if
 * the job was cancelled, runs the notification script and drops the context, while cancel()
 * forwards to the tracker.
 */
package com.pridaria.interact.patternetl.job;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.app.conf.IConfiguration;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.notifications.IJobProgress;
import com.pridaria.interact.patternetl.tasks.CancellableTask;
import com.pridaria.interact.patternetl.tasks.CopyPatStateSchedulerTask;
import com.pridaria.interact.patternetl.tasks.CopyPatTimeTableTask;
import com.pridaria.interact.patternetl.tasks.DeleteExternallyRemovedPatStatesTask;
import com.pridaria.interact.patternetl.tasks.DeleteNotCompatiblePatStatesTask;
import com.pridaria.interact.patternetl.tasks.DeletePatStatesForUnDepICTask;
import com.pridaria.interact.patternetl.tasks.EvaluateEnabledPatStatesSchedulerTask;
import com.pridaria.interact.patternetl.tasks.EvaluateExpirationExtendedPatStatesSchedulerTask;
import com.pridaria.interact.patternetl.tasks.ForkJoinTask;
import com.pridaria.interact.patternetl.tasks.GetAudienceLevelsTask;
import com.pridaria.interact.patternetl.tasks.GetLastPatternStateETLRunTask;
import com.pridaria.interact.patternetl.tasks.GetLatestDeploymentsTask;
import com.pridaria.interact.patternetl.tasks.NotifyOperationCompletionTask;
import com.pridaria.interact.patternetl.tasks.ProcessPatStateBlobSchedulerTask;
import com.pridaria.interact.patternetl.tasks.RemoveDeletedEventPatternsTask;
import com.pridaria.interact.patternetl.tasks.RemoveTempTablesTask;
import com.pridaria.interact.patternetl.tasks.RemoveUnDepICEventPatternsTask;
import com.pridaria.interact.patternetl.tasks.ResetPatStatesSchedulerTask;
import com.pridaria.interact.patternetl.tasks.StatusUpdateTask;
import com.pridaria.interact.patternetl.tasks.TargetUpdateTableStatsTask;
import com.pridaria.interact.patternetl.tasks.Task;
import com.pridaria.interact.patternetl.tasks.UpdateCounterPatStatesSchedulerTask;
import com.pridaria.interact.patternetl.tasks.WaitForETLWriteCompletionTask;
import com.pridaria.interact.patternetl.util.ExternalScriptRunner;

import java.util.Iterator;

/**
 * The program which is responsible for processing pattern data and feeds the report tables.
 */
public class PatternReportETLJob {

	/**
	 * Uses the runtime class, so a subclass logs under its own name.
	 */
	protected final InteractLogger logger = InteractLogger.getLogger(getClass());

	private final IConfiguration conf;

	/**
	 * Created once per job instance and shared with the context; begin() returns this same object,
	 * and cancel() and the notification script read it.
	 */
	private final JobProgressTracker jobProgress = new JobProgressTracker();

	/**
	 * Null until begin() builds it and again after end(); end() uses the null check to decide
	 * whether there is anything to shut down.
	 */
	private JobExecutionContext jobExecutionContext;

	/**
	 * 
	 * @param conf - Configuration instance which can provide all necessary configuration parameters. 
	 */
	public PatternReportETLJob(final IConfiguration conf) {
		// Only stored here; nothing is read from it until begin() builds the execution context.
		this.conf = conf;
	}
	
	/**
	 * Starts this job.
	 * @throws MigrationDAOException if the job could not be set up
	 */
	public IJobProgress begin() throws MigrationDAOException {
		
		// The guard avoids building the message string when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Started Task: " + this.getClass().getName());
		}
			
		// The tracker is started before any task or context exists.
		this.jobProgress.begin();
		
		/*
		 * The Job consists of nine different steps
		 */
		ForkJoinTask initialTask = null;
		// Only MigrationDAOException is handled, and it is rethrown after logging, so on that path
		// no task is ever submitted.
		try {
			this.jobExecutionContext = new JobExecutionContext(
					this.conf, this.jobProgress);

			/*
			 * Define what needs to be run as a start of this task.
			 */
			initialTask = new ForkJoinTask("First_Step",this.jobExecutionContext);
			// Stage shares are 15, 5, 10, 10, 20, 35 and 5, which add up to 100; the sixth and
			// seventh stages set none.
			initialTask.setCompletionPercent(15);

			// The true flag records the start of the run; the same task class with false records
			// its end in the eighth stage and in end().
			final CancellableTask jobStartRecorderTask = new CancellableTask(new StatusUpdateTask(this.jobExecutionContext,true));
			// Kept under its own type because its tempTableName is passed to the
			// incompatible-states remover below.
			final CopyPatTimeTableTask evListToConfigTask = new CopyPatTimeTableTask(
					this.jobExecutionContext);
			final CancellableTask copyPatTimeTask = new CancellableTask(evListToConfigTask);
			final CancellableTask audLevelReaderTask = new CancellableTask(new GetAudienceLevelsTask(
					this.jobExecutionContext));
			
			final CancellableTask lastRunFetcherTask = new CancellableTask(new GetLastPatternStateETLRunTask(jobExecutionContext)); 
			// This is the only first-stage task wrapped in a plain Task rather than a
			// CancellableTask.
			final Task upPatStateUpdateStatsTask = new Task(new TargetUpdateTableStatsTask(jobExecutionContext));

			// The unwrapped scheduler is kept so it can be linked to the second stage once that
			// stage exists.
			final CopyPatStateSchedulerTask copyPatStateScheduler =  new CopyPatStateSchedulerTask(jobExecutionContext);
			final CancellableTask copyPatStateTask = new CancellableTask(copyPatStateScheduler);
			
			final DeleteNotCompatiblePatStatesTask nonCompatiblePatStatesRemoverTask = new DeleteNotCompatiblePatStatesTask(
					evListToConfigTask.tempTableName,this.jobExecutionContext);
			final CancellableTask nonCompatiblePatStatesRemover = new CancellableTask(nonCompatiblePatStatesRemoverTask);
			
			// These five incoming tasks are the only ones submitted directly at the end of
			// begin(); every other task is reached through the links wired here.
			initialTask.addIncomingTask(jobStartRecorderTask);
			initialTask.addIncomingTask(copyPatTimeTask);
			initialTask.addIncomingTask(audLevelReaderTask);
			initialTask.addIncomingTask(lastRunFetcherTask);
			initialTask.addIncomingTask(upPatStateUpdateStatsTask);
			// Both first-stage outgoing tasks run on the init executor and become the incoming
			// tasks of the second stage.
			initialTask.addOutgoingTask(copyPatStateTask,this.jobExecutionContext.getInitExecutor());
			
			/*
			 * Remove PatStates which are not compatible
			 */
			initialTask.addOutgoingTask(nonCompatiblePatStatesRemover,this.jobExecutionContext.getInitExecutor());			
			
			final ForkJoinTask secondTask = new ForkJoinTask("Second_Step",this.jobExecutionContext);
			secondTask.setCompletionPercent(5);
			
			final CancellableTask extDelPatTaskRemoverTask = new CancellableTask(new DeleteExternallyRemovedPatStatesTask(this.jobExecutionContext));
			final GetLatestDeploymentsTask getLatestDeploymentsTask = new GetLatestDeploymentsTask(this.jobExecutionContext);
			final CancellableTask latestDeploymentsTask = new CancellableTask(getLatestDeploymentsTask);
			secondTask.addIncomingTask(copyPatStateTask);
			// Each scheduler is linked after the stage it belongs to has been built, which is why
			// the schedulers are held in their own variables.
			copyPatStateScheduler.setForkJoinTask(secondTask);
			secondTask.addIncomingTask(nonCompatiblePatStatesRemover);
			
			/* Fetch the latest deployment details. */
			secondTask.addOutgoingTask(latestDeploymentsTask,this.jobExecutionContext.getInitExecutor());

			/*
			 * Remove pattern state details for all externally deleted patStates
			 */
			secondTask.addOutgoingTask(extDelPatTaskRemoverTask,this.jobExecutionContext.getETLWriterExecutor());
			
			final ForkJoinTask thirdTask = new ForkJoinTask("Third_Step",this.jobExecutionContext);
			thirdTask.setCompletionPercent(10);
			
			final ResetPatStatesSchedulerTask resetPatternStatesSchedulerTask = new ResetPatStatesSchedulerTask(this.jobExecutionContext);
			final CancellableTask resetPatternStatesTask = new CancellableTask(resetPatternStatesSchedulerTask);
			// The third stage lists both second-stage outgoing tasks, the deployment fetch and the
			// removal of externally deleted states, as its incoming tasks.
			thirdTask.addIncomingTask(latestDeploymentsTask);
			thirdTask.addIncomingTask(extDelPatTaskRemoverTask);
			thirdTask.addOutgoingTask(resetPatternStatesTask,this.jobExecutionContext.getETLWriterExecutor());
			
			final ForkJoinTask fourthTask = new ForkJoinTask("Fourth_Step",this.jobExecutionContext);
			fourthTask.setCompletionPercent(10);
			final DeletePatStatesForUnDepICTask unDepPatDelTask = new DeletePatStatesForUnDepICTask(this.jobExecutionContext);
			final CancellableTask removeUnDepPatStatesTask = new CancellableTask(unDepPatDelTask);
			
			// These three tasks are linked to the fourth stage even though the second and third
			// stages list them as incoming tasks.
			getLatestDeploymentsTask.setForkJoinTask(fourthTask);
			nonCompatiblePatStatesRemoverTask.setForkJoinTask(fourthTask);
			resetPatternStatesSchedulerTask.setForkJoinTask(fourthTask);
			
			final ProcessPatStateBlobSchedulerTask patStateBlobProcessorScheduler = new ProcessPatStateBlobSchedulerTask(this.jobExecutionContext);
			final CancellableTask processPatStateBlobTask = new CancellableTask(patStateBlobProcessorScheduler);
			fourthTask.addIncomingTask(resetPatternStatesTask);
			// The fourth stage splits its work: removing undeployed states runs on the writer
			// executor, while blob processing runs on the init executor.
			fourthTask.addOutgoingTask(removeUnDepPatStatesTask,this.jobExecutionContext.getETLWriterExecutor());
			
			/*
			 * Process pattern state blobs
			 */
			fourthTask.addOutgoingTask(processPatStateBlobTask,this.jobExecutionContext.getInitExecutor());
			
			final ForkJoinTask fifthTask = new ForkJoinTask("Fifth_Step",this.jobExecutionContext);
			fifthTask.setCompletionPercent(20);
			
			// The blob scheduler and the undeployed-state remover are both linked to the fifth
			// stage, which lists them as its incoming tasks.
			patStateBlobProcessorScheduler.setForkJoinTask(fifthTask);
			unDepPatDelTask.setForkJoinTask(fifthTask);
			
			/*
			 *  Set the last execution task for this job flow.
			 */
			this.jobExecutionContext.setLastExecutionTask(fifthTask);
			
			// By the time these incoming tasks are added, the fifth stage is already registered as
			// the context's last execution task.
			fifthTask.addIncomingTask(removeUnDepPatStatesTask);
			fifthTask.addIncomingTask(processPatStateBlobTask);
			
			// All three fifth-stage outgoing tasks run on the writer executor and are the incoming
			// tasks of the sixth stage.
			final CancellableTask removeUnDepICEvPatTask = new CancellableTask(new RemoveUnDepICEventPatternsTask(this.jobExecutionContext));
			fifthTask.addOutgoingTask(removeUnDepICEvPatTask,this.jobExecutionContext.getETLWriterExecutor());
			final CancellableTask removeDeletedEvPatTask = new CancellableTask(new RemoveDeletedEventPatternsTask(this.jobExecutionContext));
			fifthTask.addOutgoingTask(removeDeletedEvPatTask,this.jobExecutionContext.getETLWriterExecutor());
			
			final UpdateCounterPatStatesSchedulerTask upCounterscheduler =  new UpdateCounterPatStatesSchedulerTask(this.jobExecutionContext);
			final CancellableTask updCounterTask = new CancellableTask(upCounterscheduler); 
			fifthTask.addOutgoingTask(updCounterTask,this.jobExecutionContext.getETLWriterExecutor());
			
			// Only the counter scheduler is linked to this stage; the two pattern removers are
			// only listed as its incoming tasks.
			final ForkJoinTask sixthTask = new ForkJoinTask("Sixth_Step",this.jobExecutionContext);
			sixthTask.addIncomingTask(removeUnDepICEvPatTask);
			sixthTask.addIncomingTask(removeDeletedEvPatTask);
			sixthTask.addIncomingTask(updCounterTask);

			upCounterscheduler.setForkJoinTask(sixthTask);
			
			final EvaluateEnabledPatStatesSchedulerTask enabledStateEvaluator = new EvaluateEnabledPatStatesSchedulerTask(this.jobExecutionContext);
			final CancellableTask evaluateEnabledStateTask = new CancellableTask(enabledStateEvaluator);
			sixthTask.addOutgoingTask(evaluateEnabledStateTask,this.jobExecutionContext.getETLWriterExecutor());
			
			final EvaluateExpirationExtendedPatStatesSchedulerTask evalExpExtendedStateScheduler  = new EvaluateExpirationExtendedPatStatesSchedulerTask(this.jobExecutionContext); 
			final CancellableTask evaluateExpExtendedStatesTask = new CancellableTask(evalExpExtendedStateScheduler);
			sixthTask.addOutgoingTask(evaluateExpExtendedStatesTask,this.jobExecutionContext.getETLWriterExecutor());
			
			final ForkJoinTask seventhTask = new ForkJoinTask("Seventh_Step",this.jobExecutionContext);
			seventhTask.addIncomingTask(evaluateEnabledStateTask);
			seventhTask.addIncomingTask(evaluateExpExtendedStatesTask);

			// Both evaluators are linked to the seventh stage, which lists them as its incoming
			// tasks.
			enabledStateEvaluator.setForkJoinTask(seventhTask);
			evalExpExtendedStateScheduler.setForkJoinTask(seventhTask);
			// The wait for writer completion runs on the init executor and is the only incoming
			// task of the eighth stage.
			final CancellableTask writerWaitTask = new CancellableTask(new WaitForETLWriteCompletionTask(this.jobExecutionContext));
			seventhTask.addOutgoingTask(writerWaitTask,this.jobExecutionContext.getInitExecutor());
			
			final ForkJoinTask eigthTask = new ForkJoinTask("Eight_Step",this.jobExecutionContext);
			eigthTask.addIncomingTask(writerWaitTask);
			// The largest share, 35, is given to the eighth stage.
			eigthTask.setCompletionPercent(35);
			/*
			 * Record the end of the ETL operation.
			 */
			final CancellableTask statusUpdateTask = new CancellableTask(new StatusUpdateTask(this.jobExecutionContext,false));
			// Temp table removal and the end-status update are the two outgoing tasks of the
			// eighth stage; end() repeats both directly when the job was cancelled.
			final CancellableTask removeTempTablesTask = new CancellableTask(new RemoveTempTablesTask(jobExecutionContext));
			
			eigthTask.addOutgoingTask(removeTempTablesTask,this.jobExecutionContext.getInitExecutor());
			
			eigthTask.addOutgoingTask(statusUpdateTask,this.jobExecutionContext.getInitExecutor());
			
			final ForkJoinTask ninethTask = new ForkJoinTask("Nineth_Step",this.jobExecutionContext);
			ninethTask.setCompletionPercent(5);
			ninethTask.addIncomingTask(removeTempTablesTask);
			ninethTask.addIncomingTask(statusUpdateTask);
			
			// The notification is the only outgoing task of the ninth stage, which lists both
			// eighth-stage tasks as its incoming tasks.
			final CancellableTask opCompletionTask = new CancellableTask(new NotifyOperationCompletionTask(this.jobExecutionContext));
			ninethTask.addOutgoingTask(opCompletionTask,this.jobExecutionContext.getInitExecutor());

		} catch (MigrationDAOException e) {
			logger.error("Error in starting Pattern State ETL Job.", e);
			// The exception reaches the caller after logging, so the job never starts.
			throw e;
		}
		
		/*
		 * Dispatch all the initial tasks to the init executor
		 */
		if (jobExecutionContext != null) {
			// Only the first stage's incoming tasks are submitted, each to the init executor.
			final Iterator<Task> iter = initialTask.getIncomingTasks();
			while (iter.hasNext()) {
				jobExecutionContext.getInitExecutor().submit(iter.next());
			}
		}
		
		// Each call returns the same tracker instance held in the field.
		return this.jobProgress;
	}
	
	/**
	 * Waits for the PatternState ETL job to finish and clean up the resources (like JobExecutionContext)
	 */
	public void end() {
		
		// If begin() never built a context, or end() already ran, this method does nothing.
		if (null != this.jobExecutionContext) {
			// Shutdown comes before the wait, so the wait covers tasks that were already
			// submitted.
			this.jobExecutionContext.shutDown();
			this.jobExecutionContext.waitTillAllTasksAreCompleted();
			// The two recovery steps run only when the job reports itself cancelled.
			if(this.jobExecutionContext.getJob().isCancelled()) {
				
				try { 
					/*
					 * If the job was cancelled or stopped anywhere during the operation then clean-up up the temp tables
					 * 
					 */
					RemoveTempTablesTask t = new RemoveTempTablesTask(jobExecutionContext);
					// Runs synchronously on the calling thread, after the executors have been shut
					// down.
					t.call();
				} catch(Exception ex) {
					// A failure is swallowed and logged only at debug level.
					if(logger.isDebugEnabled())
						logger.debug("Ignoring error while cleaning up temp tables.",ex);
				}
				
				try { 
					/*
					 * Update the ETL operation status to false
					 * 
					 */
					StatusUpdateTask t = new StatusUpdateTask(jobExecutionContext,false);
					// The status is reset with false; a failure here is logged at error level but
					// not rethrown.
					t.call();
				} catch(Exception ex) {
					logger.error("Ignoring error while updating ETL operation status.",ex);
				}
				
			}
			
			// Runs whether or not the job was cancelled, and before cleanup, because it reads the
			// configuration through the context.
			sendCompletionNotification();
			/*
			 * Clean up operations.
			 */
			this.jobExecutionContext.cleanup();
			// Clearing the field makes a second call to end() a no-op.
			this.jobExecutionContext = null;
		}
	}

	/**
	 * Sends completion notification.
	 */
	private void sendCompletionNotification() {
		
		// Reads through the context, so this method must run while the context is still set; end()
		// calls it before cleanup.
		final String completionNotificationScriptPath = this.jobExecutionContext.getConfiguration().getCompletionNotificationScript();
		if (logger.isDebugEnabled()) {
			logger.debug("Invoking completion notification script: " + completionNotificationScriptPath);
		}
		// A null or empty path skips the script without error.
		if (completionNotificationScriptPath == null || completionNotificationScriptPath.isEmpty()) {
			logger.debug("No completion notification script set.");
			return;
		}
		
		// The parameters are the path, the start and end times as Long, and a completion flag; for
		// example, a completed run passes 1L and any other run passes 0L.
		final Object[] completionParams = {
			completionNotificationScriptPath, 
			Long.valueOf(jobProgress.getStartTime()), Long.valueOf(jobProgress.getEndTime()),
			(long) (jobProgress.isCompleted()?1:0)
		};

		ExternalScriptRunner.runCompletionScript(completionNotificationScriptPath, completionParams);
		
	}

	/**
	 * Attempts to cancel the current ETL execution task.
	 */
	public void cancel() {
		
		final JobProgressTracker jp = this.jobProgress;
		if (jp != null) {
			// The context passed here is null before begin() and after end().
			jp.cancel(this.jobExecutionContext);
		}
	}
}
