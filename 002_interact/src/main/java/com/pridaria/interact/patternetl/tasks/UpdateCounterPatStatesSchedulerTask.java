/*
 * Fans the pattern state re-evaluation out into one cancellable task per eligible event pattern
 * across the IC ids the entity registry iterates. Each task is first registered with the fork-join
 * task and is submitted to the ETL writer executor only after the whole scan has finished.
 * setForkJoinTask must be called before call(), since the scan dereferences that field for every
 * task it creates.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.datamodel.BasicIDEntity;
import com.pridaria.interact.patternetl.datamodel.EventPatternEntity;
import com.pridaria.interact.patternetl.exception.JobCancelException;
import com.pridaria.interact.patternetl.job.JobExecutionContext;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class UpdateCounterPatStatesSchedulerTask extends CallableContext implements Callable<Void>
{
    protected final InteractLogger logger = InteractLogger.getLogger(getClass());
    private ForkJoinTask forkJoinTask;

    public UpdateCounterPatStatesSchedulerTask(JobExecutionContext jobExecutionContext)
    {
        super(jobExecutionContext);
    }

    public void setForkJoinTask(ForkJoinTask forkJoinTask)
    {
        this.forkJoinTask = forkJoinTask;
    }


    @Override
    public Void call() throws Exception
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Started Task: " + getClass().getName());
        }

        jobExecutionContext.getJob().canContinue(); //throws exception if we need to cancel

        schedulExpiredPatternsRemoval(jobExecutionContext.getEntityReg().getICIterator());

        return null;
    }

    protected void schedulExpiredPatternsRemoval(Iterator<Long> ICIdIter) throws JobCancelException
    {
        List<Task> taskList = new LinkedList<Task>();

        while (ICIdIter.hasNext())
        {
            long ICId = ICIdIter.next();

            // The registry may return null for an IC id; that IC then contributes no tasks.
            Iterator<BasicIDEntity> entityIter = jobExecutionContext.getEntityReg().getIterator(ICId);
            while (entityIter != null && entityIter.hasNext() )
            {
                BasicIDEntity entity = entityIter.next();
                EventPatternEntity evPatEntity = entity instanceof EventPatternEntity ? (EventPatternEntity) entity : null;

                if (evPatEntity == null)
                {
                    continue;
                }

                int patType = evPatEntity.getPatternType();
                // Patterns of types 1, 4 and 7 get no task; every other event pattern does.
                if (patType == 1 || patType == 4 || patType == 7) continue;

                //else create task
                UpdateCounterPatStatesByPatIDTask resetPatStateTask = new UpdateCounterPatStatesByPatIDTask(jobExecutionContext, evPatEntity.id, ICId);

                Task resetTask = new CancellableTask(resetPatStateTask);
                forkJoinTask.addIncomingTask(resetTask);
                taskList.add(resetTask);

                // A cancellation thrown here ends the scan before the submit loop, so tasks
                // already registered with forkJoinTask are never submitted.
                jobExecutionContext.getJob().canContinue(); //throws exception if we need to cancel
            }
        } //end while

        //we add all the tasks once we have populated fork join list
        Iterator<Task> taskIt = taskList.iterator();
        while (taskIt.hasNext())
        {
            // Submission follows the scan order: by IC id, then by entity within each IC.
            jobExecutionContext.getETLWriterExecutor().submit(taskIt.next());
        }
    }
}
