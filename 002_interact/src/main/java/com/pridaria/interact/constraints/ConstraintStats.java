/*
 * Collects timing statistics for the constraint checks and publishes them as a monitor object in
 * the "Statistics" group. Two separate BasicStats accumulators are fed through the process
 * methods: one with the elapsed time of each whole ConstraintManager.requestOffer run, the other
 * with database access time only. Each getter reads one of them, and reset clears both.
 */
package com.pridaria.interact.constraints;

import com.pridaria.interact.monitoring.AbstractMonitorObject;

public class ConstraintStats 
		extends AbstractMonitorObject
		implements ConstraintStatsMBean
{
	private BasicStats overAllConstraintLogic = new BasicStats();
	private BasicStats dbAccessOnly = new BasicStats();
	
	
	public ConstraintStats()
	{
		super.setTypeName("Offer Constraints");
		super.setGroupName("Statistics");
	}
	



	/**
	 * Clears both accumulators in one call, so from here the overall and database figures count
	 * over the same span.
	 */
	public void reset(){
		overAllConstraintLogic.reset();
		dbAccessOnly.reset();
	}
	
	
	public boolean sendJMXNotification(){
		return false;
		
	}
	
	public double getAvgExecutionTimeDBOnlyMillis(){
		return dbAccessOnly.getAvgExecutionTimeMillis();
	}
	
	public double getAvgExecutionTimeMillis() {
		return overAllConstraintLogic.getAvgExecutionTimeMillis();
	}

	public double getHighWaterMarkForExecutionTime(){
		return overAllConstraintLogic.getHighWaterMarkForExecutionTime();
	}

	
	public double getLastExecutionTimeMillis (){
		return overAllConstraintLogic.getLastCompletedExecutionTimeMillis();
	}
	
	public double getLastExecutionTimeDBOnlyMillis() {
		return dbAccessOnly.getLastCompletedExecutionTimeMillis();
	}

	
	public long getNumberOfTimesConstraintLogicExecuted() {
		return overAllConstraintLogic.getNumberOfRequests();
	}
	public long getNumberOfTimesDBWasAccessed(){
		return dbAccessOnly.getNumberOfRequests();
	}

	public double getHighWaterMarkForExecutionTimeDBOnly() {
		return dbAccessOnly.getHighWaterMarkForExecutionTime();
	}
	
	/**
	 * Fed by StatsManager.logOverallConstraintExecution from the finally block of requestOffer, so
	 * early returns are timed too.
	 */
	public void processOverAllConstraintLogic(long time){
		overAllConstraintLogic.processExecutionTime(time);
	}
	
	public void processDbAccessOnly(long time){
		dbAccessOnly.processExecutionTime(time);
	}
	
	
	
}
