/*
 * Abstract base that holds a tracker's fixed name and a replaceable progress analyzer. Subclasses
 * can reach the analyzer through the protected field, and it stays null until
 * setTaskProgressAnalyzer is called.
 */
package com.pridaria.interact.task.tracker;

public abstract class TaskProgressTracker implements ITaskProgressTracker {

	public TaskProgressTracker(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public ITaskProgressAnalyzer getTaskProgressAnalyzer() {
		return this.taskProgressAnalyzer;
	}

	public void setTaskProgressAnalyzer(
			ITaskProgressAnalyzer taskProgressAnalyzer) {
		this.taskProgressAnalyzer = taskProgressAnalyzer;
	}

	private final String name;

	protected ITaskProgressAnalyzer taskProgressAnalyzer;
}
