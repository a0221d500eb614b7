package com.pridaria.interact.task.tracker;

import com.pridaria.interact.logging.InteractLogger;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Disables a task once it reaches the allowed number of failures and keeps it disabled for the
 * reset duration after the last failure. State changes use compare-and-set rather than locks.
 */
public class DurationBasedTaskProgressAnalyzer implements
		IDurationBasedTaskProgressAnalyzer {

	private class AnalyzerConfiguration {
		public final long durationInMilliSeconds;
		public final long resetDurationInMilliSeconds;
		public final boolean trackConsecutiveFailures;
		public final int numberOfAllowedFailures;

		public AnalyzerConfiguration(long durationInMilliSeconds,
				long resetDurationInMilliSeconds,
				boolean trackConsecutiveFailures, int numberOfAllowedFailures) {

			this.durationInMilliSeconds = durationInMilliSeconds;
			this.resetDurationInMilliSeconds = resetDurationInMilliSeconds;
			this.trackConsecutiveFailures = trackConsecutiveFailures;
			this.numberOfAllowedFailures = numberOfAllowedFailures;
		}
	}

	public void initialize(long durationInMilliSeconds,
			long resetDurationInMilliSeconds, boolean trackConsecutiveFailures,
			int numberOfAllowedFailures) {
		// The new configuration is swapped in as a whole through a volatile field, so readers
		// never see a mix of old and new values.
		_config = new AnalyzerConfiguration(durationInMilliSeconds,
				resetDurationInMilliSeconds, trackConsecutiveFailures,
				numberOfAllowedFailures);
	}

	@Override
	public int getNumberOfAllowedFailures() {
		return _config.numberOfAllowedFailures;
	}

	@Override
	public long getDurationInMilliSeconds() {
		return _config.durationInMilliSeconds;
	}

	@Override
	public long getResetDurationInMilliSeconds() {
		return _config.resetDurationInMilliSeconds;
	}

	@Override
	public boolean isTrackingConsecutiveFailures() {
		return _config.trackConsecutiveFailures;
	}

	@Override
	public void setTaskProgressNotifier(ITaskProgressNotification taskNotification) {
		this.taskNotification = taskNotification;
	}
	
	@Override
	public boolean canContinue() {
		boolean isEnabled = isTaskEnabled();
		if (!isEnabled && logger.isDebugEnabled()) {
			logger.debug("DurationBasedTaskProgressAnalyzer: Cannot continue task disabled due to failures.");
		}
		
		return isEnabled;
	}

	private boolean isTaskEnabled() {
		
		DurationBasedTaskState curState = trackedTask.get();
		AnalyzerConfiguration currentConfig = _config;
		
		// With the defaults of zero allowed failures and a zero reset duration, the task is
		// disabled only in the same millisecond as a failure.
		if (curState != null && curState.numberOfFailures >= currentConfig.numberOfAllowedFailures && 
				Math.abs(System.currentTimeMillis() - curState.failTime) <= currentConfig.resetDurationInMilliSeconds) {  // Within the disabled time duration
			return false; 
		}
		
		return true;
	}

	@Override
	public void reportSuccess(ITaskProgressTracker taskTracker) {
		
		// Get the current time
		long successTime = System.currentTimeMillis();
		
		// Get the existing state
		DurationBasedTaskState curState = trackedTask.get();
		DurationBasedTaskState newState = null;
		int index = 0;
		
		//
		// Continue to attempt to calculate the new state until the CAS
		// succeeds or we run out of retries
		//
		do { 
			
			// Calculate new state 
			newState = evSuccess(successTime, 
					curState);
			if (newState == null) {
				break;
			}
			
			// Attempt to set the new state. The CAS will only work if the current
			// state equals curState.
			boolean bSuccess = trackedTask.compareAndSet(curState, newState);
			
			//
			// If the CAS failed then someone changed the state under us so we
			// will have to try again
			//
			if (! bSuccess) {
				if (++index < NUMBER_OF_ATTEMPTS) {
				   // After a lost CAS the state is re-read and the success is evaluated again;
				   // the loop runs out after 20 tries.
				   curState = trackedTask.get();
				   newState = evSuccess(successTime, curState);
				} else {
					newState = null;         // Break out of do...while loop after number of attempts
				}
			} else {
				newState = null;              // CAS was successful so we are done. Break out of do...while loop.
			}
		} while (newState != null);
		
	}

	@Override
	public void reportFailure(ITaskProgressTracker taskTracker) {
		
		// Get the current time
		long failureTime = System.currentTimeMillis();	
		
		// Get the existing state
		DurationBasedTaskState curState = trackedTask.get();
		DurationBasedTaskState newState = null;
		int index = 0;
		
		do { 
			
			// Calculate new state 
			newState = evFailure(failureTime, 
					curState);
			if (newState == null) {
				break;
			}
			
			// Attempt to set the new state. The CAS will only work if the current
			// state equals curState.
			boolean bSuccess = trackedTask.compareAndSet(curState, newState);
			
			//
			// If the CAS failed then someone changed the state under us so we
			// will have to try again
			//
			if (! bSuccess) {
				// curState is reloaded before each retry; a null
				// result from evFailure also ends the loop.
				if (++index < NUMBER_OF_ATTEMPTS) {
				   curState = trackedTask.get();
				   newState = evFailure(failureTime, curState);
				} else {
					newState = null;         // Break out of do...while loop after number of attempts
				}
			} else {
				newState = null;              // CAS was successful so we are done. Break out of do...while loop.
			}
		} while (newState != null);
		
		// Notifies whenever the task is disabled after this failure, not only on the first
		// transition, so repeated failures can notify again.
		if (taskNotification != null && ! isTaskEnabled()) {    // If notifier is defined and this is the disabling of the task
			try {
				taskNotification.notifyTaskDisabled(taskTracker);
			} catch (Throwable t) {
				// Notifier errors are logged and discarded so that failure reporting never throws.
				logger.error("Error on notifying disabled task " + taskTracker.getName() + " notification");				
			}
		}
	}

	
	protected DurationBasedTaskState evSuccess(long successTime, DurationBasedTaskState task) {
		
		// Check to see what previous states do with this success event 		
		if (successTime < task.failTime) {  // Do not apply this success event
			return null;
		}		
		
		AnalyzerConfiguration currentConfig = _config;
		
		// At this point we know there is processing to do
		if (currentConfig.trackConsecutiveFailures) {     // Any success resets calculation to consecutive failures
			return new DurationBasedTaskState(0, 0, successTime);
		} else {                                                  // Otherwise, track failures around the success/failure times
			// A plain success keeps the failure count, so failures are counted inside the time
			// window instead of being reset.
			return new DurationBasedTaskState(task.failTime, task.numberOfFailures, successTime);
		}
	}
	
	protected DurationBasedTaskState evFailure(long failureTime, DurationBasedTaskState task) {
			
		// Check to see what previous states do with this failure event
		if (failureTime < task.successTime) { 
			return null;
		}		
		
		// If we fall through all the things above then we are required to do something with this.
		int nFailures = task.numberOfFailures;
		AnalyzerConfiguration currentConfig = _config;
		
		// If the previous failure is within the tracking window we increment
		// the count, otherwise we start over with a count of 1 (this
		// instance's failure)
		if (nFailures > 0  && 
			 Math.abs(failureTime - task.failTime) < (currentConfig.durationInMilliSeconds + currentConfig.resetDurationInMilliSeconds)) {
			return new DurationBasedTaskState(failureTime, task.numberOfFailures + 1, task.successTime);
		} else {
			return new DurationBasedTaskState(failureTime, 1, task.successTime);
		}
	}
	
	private final InteractLogger logger = InteractLogger
			.getLogger(DurationBasedTaskProgressAnalyzer.class);

	/**
	 * Upper bound on compare-and-set attempts per report, so contention cannot loop forever.
	 */
	private static final int NUMBER_OF_ATTEMPTS = 20;
	
	AtomicReference<DurationBasedTaskState> trackedTask = new AtomicReference<DurationBasedTaskState>(new DurationBasedTaskState(0, 0, 0));
	private ITaskProgressNotification taskNotification = null;
	/**
	 * Defaults until initialize(): consecutive tracking with zero allowed failures.
	 */
	private volatile AnalyzerConfiguration _config = new AnalyzerConfiguration(-1, 0, true, 0);
}
