package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.notifications.ITaskNotification;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * FutureTask that carries the callable's class name, logs timing at debug level and notifies one
 * listener on completion.
 */
public class Task extends FutureTask<Void>
{
    protected final InteractLogger logger = InteractLogger.getLogger(getClass());
    public final String name;
    /**
     * Only one listener is kept; setting another replaces the first.
     */
    protected ITaskNotification taskCompletionNotification = null;

    /**
     * Creates a {@code FutureTask} that will, upon running, execute the
     * given {@code Callable}.
     *
     * @param callable the callable task
     * @throws NullPointerException if the callable is null
     */
    public Task(Callable<Void> callable)
    {
        super(callable);
        this.name = callable.getClass().getName();
    }

    /**
     * Sets the listener that is notified when the current Task completes
     * @param taskStatus
     */
    public void setTaskStatusNotification(ITaskNotification taskStatus)
    {
        this.taskCompletionNotification = taskStatus;
    }

    /**
     * FutureTask calls done() on normal completion, on exception and on cancellation, so the
     * listener is notified in every case.
     */
    @Override
    protected void done()
    {
        if (taskCompletionNotification != null)
        {
            //notify the registered listener
            taskCompletionNotification.notifyDone(this);
        }
    }

    @Override
    public void run()
    {
        long start = System.currentTimeMillis();
        if (logger.isDebugEnabled())
        {
            Thread t = Thread.currentThread();
            logger.debug("Thread [" + t.getId() + ":" + t.getName() + "] Task " + name + " Started at[" + start + "]");
        }
        try
        {
            // Exceptions from the callable are stored by FutureTask rather than thrown here, so
            // the finally block always logs the elapsed time.
            super.run();
        }
        finally
        {
            if (logger.isDebugEnabled())
            {
                long end = System.currentTimeMillis();
                Thread t = Thread.currentThread();
                logger.debug("Thread [" + t.getId() + ":" + t.getName() + "] Task " + name +
                        " Started at[" + start + "] took [" + (end - start) + "] milliseconds");
            }
        }
    }
}
