package com.pridaria.interact.util;

/**
 * The simple class to specify an id range (i.e. x to y). The starting and ending ids are inclusive.  
 */

public class IdRange {
	private final long startingId;
	private final long endingId;

	public IdRange(long startingId, long endingId) {
		this.startingId = startingId;
		this.endingId = endingId;
	}

	public long getStartingId() {
		return startingId;
	}

	public long getEndingId() {
		return endingId;
	}
	
	/**
	 * Both ends are inclusive, so 5 to 7 gives a count of 3; a range where the end is below the
	 * start gives 0.
	 */
	public long getCount() {
		long count = endingId - startingId + 1;

		return Math.max(count, 0); //never negative for an empty range
	}
	
	@Override
	public String toString() {
		return "[startingId=" + this.startingId + ", endingId=" + this.endingId + "]";
	}
}
