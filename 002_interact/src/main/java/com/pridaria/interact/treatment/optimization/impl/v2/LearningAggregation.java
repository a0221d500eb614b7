/*
 * Holds the statistics of the latest learning aggregation run and exposes them through the
 * LearningAggregationMBean getters, under the name and monitoring group set in the constructor.
 * Only the getters are public; the setters are protected, so values are written by code in this
 * package or by subclasses. A static helper also logs the elapsed time of a step.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.AbstractMonitorObject;

import java.util.Date;

public class LearningAggregation extends AbstractMonitorObject implements LearningAggregationMBean {
	private static InteractLogger _logger = InteractLogger.getLogger(LearningAggregation.class);
	
	private String aggregator;
	private Date lastRefreshTime;
	private Date lastAggregationTime;
	private long numberOfLastAggregatedStagingRecords;
	private long numberOfLastAffectedSummaryRecords;
	/**
	 * Time the last run took, in milliseconds per the MBean interface.
	 */
	private long lastAggregationTimeLapse;
	private AbstractLearningAggregator.AggregationStatus lastAggregationStatus;
	/**
	 * Returned as set; nothing in this class computes it.
	 */
	private Date estimatedNextAggregationTime;
	
	/**
	 * Does nothing unless debug logging is on; otherwise logs the message with the milliseconds
	 * since startTS, for example a start taken 250 ms earlier logs the message followed by ":
	 * 250".
	 */
	static void logPerformanceData(String msg, long startTS){
		if(!_logger.isDebugEnabled()) return;
		long timeLapse = System.currentTimeMillis() - startTS;
		_logger.debug(new StringBuilder(msg).append(": ").append(timeLapse).toString());
	}
	
	public LearningAggregation(){
		super();
		setName(LearningAggregation.class.getName());
		setGroupName("Learning Aggregation Statistics");
	}
	
	/**
	 * Resetting leaves all statistics unchanged, since the method body is empty.
	 */
	@Override
	public void reset() {

	}

	@Override
	public boolean sendJMXNotification() {
		return false;
	}

	@Override
	public String getAggregator() {
		return aggregator;
	}
	
	protected void setAggregator(String aggregator) {
		this.aggregator = aggregator;
	}
	
	@Override
	public String getLastAggregationStatus() {
		// A status that was never set reads as NONE instead of null.
		return lastAggregationStatus == null ? AbstractLearningAggregator.AggregationStatus.NONE.name() : lastAggregationStatus.name(); 
	}

	protected void setLastAggregationStatus(AbstractLearningAggregator.AggregationStatus lastAggregationStatus) {
		this.lastAggregationStatus = lastAggregationStatus;
	}

	@Override
	public Date getEstimatedNextAggregationTime() {
		return estimatedNextAggregationTime;
	}
	
	protected void setEstimatedNextAggregationTime(Date estimatedNextAggregationTime) {
		this.estimatedNextAggregationTime = estimatedNextAggregationTime;
	}

	@Override
	public long getLastAggregationTimeLapse() {
		return lastAggregationTimeLapse;
	}
	
	protected void setLastAggregationTimeLapse(long lastAggregationTimeLapse) {
		this.lastAggregationTimeLapse = lastAggregationTimeLapse;
	}

	@Override
	public Date getLastRefreshTime() {
		return lastRefreshTime;
	}
	
	protected void setLastRefreshTime(Date lastRefreshTime) {
		this.lastRefreshTime = lastRefreshTime;
	}

	@Override
	public Date getLastAggregationTime() {
		return lastAggregationTime;
	}
	
	protected void setLastAggregationTime(Date lastAggregationTime) {
		this.lastAggregationTime = lastAggregationTime;
	}

	@Override
	public long getNumberOfLastAggregatedStagingRecords() {
		return numberOfLastAggregatedStagingRecords;
	}
	
	protected void setNumberOfLastAggregatedStagingRecords(long numberOfLastAggregatedStagingRecords) {
		this.numberOfLastAggregatedStagingRecords = numberOfLastAggregatedStagingRecords;
	}
	
	@Override
	public long getNumberOfLastAffectedSummaryRecords() {
		return numberOfLastAffectedSummaryRecords;
	}
	
	protected void setNumberOfLastAffectedSummaryRecords(long numberOfLastAffectedSummaryRecords) {
		this.numberOfLastAffectedSummaryRecords = numberOfLastAffectedSummaryRecords;
	}
}
