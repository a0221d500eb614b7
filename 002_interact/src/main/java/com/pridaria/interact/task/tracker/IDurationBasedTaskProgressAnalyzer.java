/*
 * Adds settings to the progress analyzer: consecutive-failure tracking, two durations and an
 * allowed failure count.
 */
package com.pridaria.interact.task.tracker;

public interface IDurationBasedTaskProgressAnalyzer extends ITaskProgressAnalyzer {
	boolean isTrackingConsecutiveFailures() ;
	long getDurationInMilliSeconds() ;
	long getResetDurationInMilliSeconds() ;
	int getNumberOfAllowedFailures() ;
}
