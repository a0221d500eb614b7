package com.pridaria.interact.constraints;

public interface ConstraintStatsMBean
{

	/**
	 * Number of overall constraint runs; the DB access count is a subset of it.
	 */
	public long getNumberOfTimesConstraintLogicExecuted();

	/**
	 * Avg execution time in millis
	 */
	public double getAvgExecutionTimeMillis();

	/**
	 * high water mark of execution the time in millis
	 */
	public double getHighWaterMarkForExecutionTime();

	/**
	 * Duration of the most recent completed run, in millis.
	 */
	public double getLastExecutionTimeMillis();

	/**
	 * TO get the avg time it took to update from db. this is a sub-portion of the overall
	 */
	public double getAvgExecutionTimeDBOnlyMillis();

	public double getLastExecutionTimeDBOnlyMillis();

	/**
	 * this is the number of times the code accessed db which is a sub-portion of the overall number
	 */
	public long getNumberOfTimesDBWasAccessed();

	/**
	 * Highest DB-only execution time seen since the last reset.
	 */
	public double getHighWaterMarkForExecutionTimeDBOnly();

}
