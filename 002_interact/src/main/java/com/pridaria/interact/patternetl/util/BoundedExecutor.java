package com.pridaria.interact.patternetl.util;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.tasks.Task;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

/**
 * Manages the execution of Runnable objects
 * by queueing them to a thread pool.
 *<p>This class enables management of a queue length using the <code>semaphore</code>,
 *  hence, contention occurs when number of tasks are queued up to overflow this <code>semaphore</code>.
 *  </p>
 *
 */
public class BoundedExecutor {

    /**
     * Holds the semaphore
     */
    private final Semaphore semaphore;

    /**
     * Holds the executor
     */
    private final ExecutorService executor;

    protected final InteractLogger logger = InteractLogger.getLogger(this.getClass());

    /**
     * Constructor for the BoundedExecutor
     *
     * @param maxBound the maximum number of tasks submitted to the underlying
     * <code>ExecutorService</code> and not yet completed
     * @param executor the underlying <code>ExecutorService</code>
     */
    public BoundedExecutor(int maxBound, ExecutorService executor) {
        // maxBound permits cap how many tasks are queued or running at once; submit blocks once
        // they are used up.
        this.semaphore = new Semaphore(maxBound);
        this.executor = executor;
    }

    /**
     * This method returns the <code>ExecutorService</code> holded by the <code>BoundedExecutor</code>.
     *
     * @return
     */
    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Submits a Runnable task for execution, blocking while the bound is reached
     *
     * @param task the Runnable task
     * @return Future representing the task, or null if the task could not be submitted
     */
    public Future<Void> submit(final Runnable task) {
        Future<Void> fut = null;

        try {
            // Acquired before submitting, so the caller thread waits here rather than growing the
            // executor queue.
            semaphore.acquire();
            fut = executor.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    try {
                        task.run();
                    } finally {
                        // Released in finally so a task that throws still frees its slot.
                        semaphore.release();
                    }
                    return null;
                }
            });
        } catch (InterruptedException e) {
            logger.debug("BoundedExecutor.submit : Error while submitting task");
            logger.error(e);
        } catch (RejectedExecutionException e) {
            //task will never run
            semaphore.release();
            logger.debug("BoundedExecutor.submit : Error while submitting task");
            if (task instanceof Task) {
                logger.debug("Could not execute task: " + ((Task) task).name);
            }
            logger.error(e);
        }

        return fut;
    }
}
