package com.pridaria.interact.evpatetl.app;

/**
 * 
 * This class is being used to track task/thread is cancelled or not.
 */
public class EvPatETLTaskTracker implements IEvPatETLTaskProgress {
    /**
     * volatile so the cancel from the listener thread is seen by the run loop and the jobs.
     */
    private volatile boolean isCancelled = false;

    @Override
    public boolean isCancelled() {
        return isCancelled;
    }

    public void cancelTask() {
        isCancelled = true;
    }
}
