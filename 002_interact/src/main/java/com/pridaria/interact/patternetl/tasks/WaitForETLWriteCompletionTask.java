package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.job.JobExecutionContext;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Task which submits the request to shutdown the thread pools and wait for completion of
 * all ETL write tasks.
 * <p>
 * NOTE: It uses a very large time out value (30 days) to wait for completion of ETL write tasks.
 * </p>
 *
 */
public class WaitForETLWriteCompletionTask extends CallableContext implements Callable<Void> {
    protected final InteractLogger logger = InteractLogger.getLogger(this.getClass());

    public WaitForETLWriteCompletionTask(JobExecutionContext jobExecutionContext) {
        super(jobExecutionContext);
    }

    @Override
    public Void call() throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("Started Task: " + this.getClass().getName());
        }
        jobExecutionContext.getJob().canContinue();

        ExecutorService executor = jobExecutionContext.getETLWriterExecutor().getExecutor();
        if (logger.isDebugEnabled()) {
            logger.debug("Requesting ETL writer executor to stop accepting new tasks and wait till completion");
        }
        // shutdown only stops new submissions; tasks already queued still run to completion.
        executor.shutdown();

        // Wait for the completion of ETL write tasks
        executor.awaitTermination(30, TimeUnit.DAYS);
        if (logger.isDebugEnabled()) {
            logger.debug("Waited till complation of all ETL write tasks");
        }
        return null;
    }

}
