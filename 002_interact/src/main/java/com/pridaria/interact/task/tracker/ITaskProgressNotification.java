package com.pridaria.interact.task.tracker;

/**
 * ITaskProgressNotification allows a ITaskProgressTracker to communicate events from 
 * the ITaskProgressAnalyzer that it might utilize. 
 * 
 * Only task disability notifications are supported today. 
 */
public interface ITaskProgressNotification {
    /**
     * Sent when a reported failure leaves the task disabled.
     */
    void notifyTaskDisabled(ITaskProgressTracker taskTracker);
    void notifyTaskEnabled(ITaskProgressTracker taskTracker);
}
