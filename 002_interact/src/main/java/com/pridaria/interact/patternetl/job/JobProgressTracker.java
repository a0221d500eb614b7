package com.pridaria.interact.patternetl.job;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.JobCancelException;
import com.pridaria.interact.patternetl.notifications.IJobProgress;
import com.pridaria.interact.patternetl.tasks.IJobExecutionContext;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread-Safe class for tracking the job completion and cancellation
 * All the task that are created as part of the job shares this same object 
 * in order to make sure they know the cancellation and completion status
 */
public class JobProgressTracker implements IJobProgress {

    /**
     * Once set it is never cleared, so a tracker serves one job only.
     */
    private volatile boolean isCancelled = false;
    
    private volatile boolean isCompleted = false;
    
    private AtomicInteger percentCompleted = new AtomicInteger(0);
    
    private volatile long startTime = 0L;
    
    private volatile long endTime  = 0L;
    
    private Object notifyObject = new Object();
    
    private Lock  lock   = new ReentrantLock();
    
    protected final InteractLogger logger = InteractLogger.getLogger(getClass());

    public JobProgressTracker() {
    }
    
    public void begin() {
        startTime = System.currentTimeMillis();
    }
    
    public void end() {
        endTime = System.currentTimeMillis();
    }
    
   
    /**
     * Waiters block on this monitor until cancel or notifyCompletion calls notifyAll.
     */
    public Object getJobCompletionObject () {
        return notifyObject;
    }
    
    @Override
    public void canContinue() throws JobCancelException {
        if (isCancelled) {
            throw new JobCancelException("ETL Job Cancellation requested.");
        }
    }

    @Override
    public boolean isCancelled()	{
        return isCancelled;
    }
    
    @Override
    public boolean isCompleted()	{
        return isCompleted;
    }
     
    @Override
    public void waitTillJobCompletion(long timeout) throws InterruptedException	{
        synchronized (notifyObject) {
            if (!isCompleted && !isCancelled)
                notifyObject.wait(timeout);
        }
    }
    
    @Override
    public void cancel(IJobExecutionContext jobExecutionContext)	{
        // The unlocked check is a fast path; the recheck under the lock keeps the shutdown from
        // running twice.
        if (isCancelled) 
            return;
        
        // Another thread has not yet cancelled it
        if (lock.tryLock()) {

            //May be cancelled by another thread
            if (isCancelled) {
                return;
            }

            if (logger.isDebugEnabled()) {
				logger.debug("Cancelling job");
			}
            
            try {
                // lets make it cancelled. All the job contexts should see
                isCancelled = true; 
                
                
                // The executors are shut down only for the concrete JobExecutionContext type.
                if (jobExecutionContext instanceof JobExecutionContext) {
                   ((JobExecutionContext)jobExecutionContext).shutDown();
                }
                
            } finally {
                lock.unlock();
            }

            if (logger.isDebugEnabled()) {
				logger.debug("Cancelled job");
			}
            
            // Notify the waiters
            synchronized (notifyObject) {
                notifyObject.notifyAll();
            }
        }
    }

    @Override
    public void notifyCompletion() {
        // notify the job completion to any waiters
        synchronized (notifyObject) {
            // The flag is set before notifyAll, so a woken waiter reads isCompleted as true.
            isCompleted = true;
            notifyObject.notifyAll();
        }
    }

    @Override
    public int incrementCompletion(int completionPercent) {
        int currentPercent = percentCompleted.addAndGet(completionPercent);
        return currentPercent;
    }
    
    @Override
    public int getPercentCompleted() {
        return percentCompleted.get();
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }
}
