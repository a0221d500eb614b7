package com.pridaria.interact.patternetl.util;

/**
 * Mutable evaluation record; the final fields identify the row, while the others are rewritten by
 * PatternEvaluator and persisted by updatePatterns.
 */
public class PatternEvaluationData {

	/** State Instance id from database */
	public final long patternStateInstance;
	public final long patternId;
	public final long icID;
	public final long score;

	/**
	 * -1 means no time recorded; activationTime uses the same value for an inactive pattern.
	 */
	public long updateTime = -1;

	public long activationTime = -1;
	public long expectedScore = -1;
	public int state = 0;
	
	public boolean bResetNeeded=false; // if true, reset event counts of corresponding records in pattern items table

	public PatternEvaluationData(long patternStateInstance, long patternId, long icID, long score) {
		this.patternStateInstance = patternStateInstance;
		this.patternId = patternId;
		this.icID = icID;
		this.score = score;
	}

}
