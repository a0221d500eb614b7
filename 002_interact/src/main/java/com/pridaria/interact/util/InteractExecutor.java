package com.pridaria.interact.util;

import com.pridaria.interact.api.APIDetailStatsBean;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringStatElementType;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Submits the given task to an executor for asynchronous execution, encapsulating the future object so that when getResult method is invoked the result of the task can be returned.<br>
 * If no executor is given or the executor rejects the task, the task is run synchronously by getResult.
 *
 * @param <V> the type that the task provides the result
 */
public class InteractExecutor<V>
{
    private static final InteractLogger _logger = InteractLogger.getLogger(InteractExecutor.class);
    private static MonitoringStatElementType DoubleCounters = new MonitoringStatElementType( new String[]{"asyncRatio"} );

    private Callable<V> task;
    private Future<V>   taskFuture;

    /**
     * Factory entry point; the task is submitted at construction time, so it may already be
     * running when this returns.
     */
    public static <V> InteractExecutor<V> submitTask(ExecutorService executor, Callable<V> task)
    {
        return new InteractExecutor<V>( executor, task );
    }

    /**
     * Constructor
     *
     * @param executor
     *            the executor to submit the task to; may be <tt>null</tt>
     * @param task
     *            a <code>Callable</code> task
     */
    private InteractExecutor(ExecutorService executor, Callable<V> task)
    {
        this.task = task;
        if (executor != null)
        {
            try
            {
                // A rejected submission leaves taskFuture null, which makes getResult run the task
                // in the caller's thread instead.
                this.taskFuture = executor.submit( this.task );
            }
            catch (RejectedExecutionException e)
            {
                this.taskFuture = null;
            }
        }
    }

    public void cancelTask()
    {
        if (this.taskFuture != null)
        {
            // Passing true interrupts the worker if the task has already started; a task that has
            // finished keeps its result.
            this.taskFuture.cancel( true );
        }

        // once cancelled, getResult returns null instead of running the task
        this.task = null;
    }

    /**
     * Gets the result value. If the task was submitted for asynchronous execution, this method blocks until it is complete; otherwise the task is run in the calling thread.
     *
     * @return the result to be used by the consumer of the job; may be <tt>null</tt> when the task has been cancelled or the waiting thread is interrupted.
     * @throws Exception
     */
    public V getResult() throws Exception
    {
        // if this job has been cancelled, return directly
        if (task == null)
        {
            return null;
        }
        else
        {
            try
            {
                // No future means there was no executor or it rejected the task, so the task runs
                // synchronously here and is logged with a 0 in the asyncRatio counter.
                if (taskFuture == null)
                {
                    APIDetailStatsBean.getInstance().logMetrics( task.getClass().getSimpleName(),
                            DoubleCounters, 0L );
                    return task.call();
                }
                else
                {
                    // Asynchronous path, logged with a 1, so the average of asyncRatio gives the
                    // share of tasks that ran on the executor.
                    APIDetailStatsBean.getInstance().logMetrics( task.getClass().getSimpleName(),
                            DoubleCounters, 1L );
                    // Blocks until the task completes; an exception thrown by the task reaches the
                    // caller wrapped in an ExecutionException, and a cancelled future throws
                    // CancellationException.
                    return taskFuture.get();
                }

            }
            catch (InterruptedException e)
            {
                // Only interruption of the waiting thread is turned into a null result; every
                // other exception propagates to the caller.
                _logger.warn( "Task interrupted: " + task.toString(), e );
                return null;    // we return null to indicate the failure of acquiring the result
            }

        }

    }
}
