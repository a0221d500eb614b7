/*
 * Holds an immutable record of a task's fail time, success time and failure count, with equality
 * on all three fields and a hash built from them.
 */
package com.pridaria.interact.task.tracker;

public class DurationBasedTaskState {
	public final long failTime;
	public final long successTime;
	public final int numberOfFailures;

	/**
	 * Argument order differs from field order: fail time, failure count, then success time.
	 */
	public DurationBasedTaskState(long failTime, int numberOfFailures, long successTime) {
		this.failTime = failTime;
		this.numberOfFailures = numberOfFailures;
		this.successTime = successTime;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof DurationBasedTaskState)) {
			return false;
		}

		DurationBasedTaskState otherInstance = (DurationBasedTaskState) obj;

		if (failTime == otherInstance.failTime && numberOfFailures == otherInstance.numberOfFailures &&
				successTime == otherInstance.successTime) {
			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds each 64-bit time into 32 bits by XOR of its high and low halves, the same way
		// Long.hashCode does, before mixing with the prime.
		result = prime * result + (int) (failTime ^ (failTime >>> 32));
		result = prime * result + (numberOfFailures ^ (numberOfFailures >>> 32));
		result = prime * result + (int) (successTime ^ (successTime >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return "DurationBasedTaskState{" +
				"\nfailTime=" + failTime +
				", numberOfFailures=" + numberOfFailures +
				", successTime=" + successTime +
				'}';		
	}
}
