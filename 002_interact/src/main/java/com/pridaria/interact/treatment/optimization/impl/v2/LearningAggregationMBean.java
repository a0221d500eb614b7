package com.pridaria.interact.treatment.optimization.impl.v2;

import java.util.Date;

/**
 * Read-only view of the last aggregation run for monitoring; dates may be null before the first
 * run.
 */
public interface LearningAggregationMBean {
	   /**
     * Return name of the aggregator
     * 
     * @return aggregator
     */
    String getAggregator();
    /**
     * Return time and date of the last time learning data was retrieved from the staging table
     * 
     * @return last refresh time
     */
    Date getLastRefreshTime();
    /**
     * Return time and date of the last time learning aggregation was run
     * 
     * @return last aggregation time
     */
    Date getLastAggregationTime();
    /**
     * Return number of records aggregated from the staging table during last aggregation run
     * 
     * @return number of last aggregated records
     */
    long getNumberOfLastAggregatedStagingRecords();
    /**
     * Return number of records of the summary table that were affected last aggregation run
     * 
     * @return number of last affectd attributeValue summary records
     */
    long getNumberOfLastAffectedSummaryRecords();
    
    /**
     * Return time lapse of the last aggregation time
     * 
     * @return last aggregation time lapse (ms)
     */
    long getLastAggregationTimeLapse();
    /**
     * Return status of the last aggregation
     * 
     * @return last aggregation status string
     */
    String getLastAggregationStatus();
    
    /**
     * Return scheduled time of next aggregation
     * 
     * @return scheduled time of next aggregation
     */
    Date getEstimatedNextAggregationTime();
}
