package com.pridaria.interact.treatment.optimization.v2;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Aggregates learning statistics for the window set by setTimesAndRate;
 * cleanUpProcessedTransactions removes staging rows processed up to the aggregation end time.
 */
public interface ILearningAggregator {
	
	void aggregateLearningStats() throws Exception;
	void updateAttributeNamesAndValuesSizeControl() throws Exception;
	void initialize();
	void shutdown();
	void setTimesAndRate( Timestamp startTime, Timestamp endTime, Double rate );
    
    /**
     * Clean up processed learning staging table data.
     * 
     * @param aggregationEndTime
     *            The end time of the aggregation process.
     * @param conn
     *            The connection to the learning database.            
     * @throws SQLException    
     */
	void cleanUpProcessedTransactions ( Timestamp aggregationEndTime, Connection conn) throws SQLException;
}
