/*
 * Describes a named task with an enabled flag, its analyzer, and success and failure reporting.
 */
package com.pridaria.interact.task.tracker;

public interface ITaskProgressTracker {
	String getName();
	boolean isEnabled();
	ITaskProgressAnalyzer getTaskProgressAnalyzer();
	void reportSuccess();
	void reportFailure();
}
