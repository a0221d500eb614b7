/*
 * Creates one cancellable EvaluateExpirationExtendedPatStatesByPatIDTask for each pattern id that
 * the registry's expiration-extended iterator yields, passing the IC id the registry maps to it.
 * It registers every task with forkJoinTask first. After that it submits them all to the ETL
 * writer executor in creation order.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.JobCancelException;
import com.pridaria.interact.patternetl.job.JobExecutionContext;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class EvaluateExpirationExtendedPatStatesSchedulerTask
        extends CallableContext
        implements Callable<Void>
{
    protected final InteractLogger logger = InteractLogger.getLogger(getClass());
    /**
     * Must be set through setForkJoinTask before call runs, because scheduleExpExtenedPatternsEval
     * dereferences it without checking for null.
     */
    private ForkJoinTask forkJoinTask;

    public EvaluateExpirationExtendedPatStatesSchedulerTask(JobExecutionContext jobExecutionContext)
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

        scheduleExpExtenedPatternsEval(jobExecutionContext.getEntityReg().getExpirationExtendedPatternsIterator());

        return null;
    }

    protected void scheduleExpExtenedPatternsEval(Iterator<Long> patternIdIter)
            throws JobCancelException
    {
        List<Task> taskList = new LinkedList<Task>();
        while (patternIdIter.hasNext())
        {
            long patternId = patternIdIter.next();
            long icID = jobExecutionContext.getEntityReg().getICIdFromEntityID(patternId);
            EvaluateExpirationExtendedPatStatesByPatIDTask resetPatStateTask = new EvaluateExpirationExtendedPatStatesByPatIDTask(
                    jobExecutionContext, patternId, icID);
            Task resetTask = new CancellableTask(resetPatStateTask);
            // Every task is registered before the first submission, so registration is finished
            // before any task can start; canContinue is checked after each one.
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
