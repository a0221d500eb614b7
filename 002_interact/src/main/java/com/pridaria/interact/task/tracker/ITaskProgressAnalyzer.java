/*
 * Decides whether a task may continue, taking success and failure reports from trackers and a
 * notifier.
 */
package com.pridaria.interact.task.tracker;

public interface ITaskProgressAnalyzer {
	boolean canContinue() ;
	void reportSuccess(ITaskProgressTracker taskTracker);
	void reportFailure(ITaskProgressTracker taskTracker);
	void setTaskProgressNotifier(ITaskProgressNotification taskNotification);
}
