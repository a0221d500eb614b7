/*
 * Schedules one cancellable EvaluateEnabledPatStatesByPatIDTask for each pattern id from the
 * registry's enabled-patterns iterator, together with the IC id the registry maps to that pattern.
 * Every task is first registered with forkJoinTask. Only then are all of them submitted to the ETL
 * writer executor, in the same order.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.JobCancelException;
import com.pridaria.interact.patternetl.job.JobExecutionContext;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class EvaluateEnabledPatStatesSchedulerTask
        extends CallableContext
        implements Callable<Void>
{
    protected final InteractLogger logger = InteractLogger.getLogger(getClass());
    /**
     * setForkJoinTask must be called before call, because scheduleEvalEnabledPatterns uses this
     * field without a null check.
     */
    private ForkJoinTask forkJoinTask;

    public EvaluateEnabledPatStatesSchedulerTask(JobExecutionContext jobExecutionContext)
    {
        super(jobExecutionContext);
    }

    public void setForkJoinTask(ForkJoinTask forkJoinTask)
    {
        this.forkJoinTask = forkJoinTask;
    }

    @Override
    public Void call()
            throws Exception
    {
        if (logger.isDebugEnabled())
            logger.debug("Started Task: " + getClass().getName());

        jobExecutionContext.getJob().canContinue();

        scheduleEvalEnabledPatterns(jobExecutionContext.getEntityReg().getEnabledPatternsIterator());

        return null;
    }

    protected void scheduleEvalEnabledPatterns(Iterator<Long> patternIdIter)
            throws JobCancelException
    {
        List<Task> taskList = new LinkedList<Task>();
        while (patternIdIter.hasNext())
        {
            long patternID = patternIdIter.next();
            long icID = jobExecutionContext.getEntityReg().getICIdFromEntityID(patternID);
            EvaluateEnabledPatStatesByPatIDTask resetPatStateTask = new EvaluateEnabledPatStatesByPatIDTask(jobExecutionContext, patternID, icID);
            Task resetTask = new CancellableTask(resetPatStateTask);
            // All tasks are registered before any is submitted, so the registrations are complete
            // before the first one can run; the job is rechecked after each registration.
            forkJoinTask.addIncomingTask(resetTask);
            taskList.add(resetTask);
            jobExecutionContext.getJob().canContinue();
        }

        Iterator<Task> taskIt = taskList.iterator();
        while (taskIt.hasNext())
        {
            jobExecutionContext.getETLWriterExecutor().submit(taskIt.next());
        }
    }

}
