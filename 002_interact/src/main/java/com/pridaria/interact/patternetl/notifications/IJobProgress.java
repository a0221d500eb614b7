/*
 * Defines the progress and control surface of a running job: start and end times, percent
 * completed, cancellation, and blocking until the job completes.
 */
package com.pridaria.interact.patternetl.notifications;

import com.pridaria.interact.patternetl.exception.JobCancelException;
import com.pridaria.interact.patternetl.tasks.IJobExecutionContext;

public interface IJobProgress {
     long getStartTime();
     long getEndTime();
     /**
      * Signals that the job may not go on by throwing JobCancelException; long-running steps call
      * it between units of work.
      */
     void canContinue() throws JobCancelException;
     boolean isCompleted();
     boolean isCancelled();
     void waitTillJobCompletion(long timeDependentOnJobExecutionTime) throws InterruptedException ;
     void cancel(IJobExecutionContext jobExecutionContext);
     void notifyCompletion(); 
     int incrementCompletion(int percentIncrementReq);
     int getPercentCompleted();
}
