package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.LearningBean;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.QueryUtil;
import com.pridaria.interact.treatment.optimization.impl.AttrValue;
import com.pridaria.interact.treatment.optimization.v2.ILearningHistoricalData;
import com.pridaria.interact.util.MiscellaneousUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * This class periodically aggregate the staging tables records into aggregated
 * tables. This class also schedules the deletion of older records
 */

@Component("aggregatorV1")
public class LearningAggregator extends AbstractLearningAggregator {
	private final InteractLogger logger = InteractLogger.getLogger(LearningAggregator.class);

	/**
	 * Read once from a JVM system property when the class loads. Changing it later has no effect.
	 */
	private static final boolean disableDeleteThread = Boolean.getBoolean("com.pridaria.interact.learning.disableDeletion");

	private static ScheduledExecutorService cleanupDeleteThreadService; // Shared

	private Timestamp startLogTimeForAggregation; // The starting log time
													// of
	// current aggregation
	private Timestamp currentTime; // Current DBMS time
	private LockInformation lastAggrStats; // The lock with a possibly adjusted
											// aggregation range
	private Double newCountAgingRate; // new count RWA

	/**
	 * Initialize the learning aggregator.
	 */
	@Override
	public synchronized void initialize() {
		logger.debug("Initializing aggregator");

		// A single shared delete scheduler is used across instances. The method is synchronized
		// only on this instance, so initializing from several instances at once could create more
		// than one scheduler.
		if (!disableDeleteThread && cleanupDeleteThreadService == null) {
			// A single thread means delete runs never overlap each other.
			cleanupDeleteThreadService = new ScheduledThreadPoolExecutor(1);
			cleanupDeleteThreadService.scheduleWithFixedDelay(
					new LearningAggregatorDeleteThread(this, learningCacheManager, attributeValueManager),
					// Run immediately
					0,
					// Run at this interval
					learningCacheManager.getAggregationIntervalInMillis(),
					// Use the following time unit
					TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public synchronized void shutdown() {

		if (cleanupDeleteThreadService != null) {
			cleanupDeleteThreadService.shutdown();
			cleanupDeleteThreadService = null;
		}
	}

	/**
	 * Aggregate the recent staging records, from the last aggregation time
	 * up to the current time held by the acquired lock
	 *
	 * @param force
	 *            Passed on when acquiring the aggregation lock
	 * @throws Exception
	 */
	@Override
	public synchronized void aggregateLearningStats(boolean force) throws Exception {
		if (isAggregationEnabled()) {
			long start = System.currentTimeMillis();

			logger.debug("Starting aggregation of offer stats");

			Connection connection = null;
			Connection lockConn = null;
			AggregationStatus status = AggregationStatus.NONE;
			Timestamp cutoffTime = null;
			LockInformation lockInfo = null;

			long totalNumberOfRecordsAggregated = 0;
			try {
				// acquire the aggregation lock for the duration of the aggregation.

				lockConn = getConnection();

				lockInfo = getLock(force, lockConn, false);
				if (lockInfo != null) {
					Timestamp startingTime = lockInfo.getLastAggregationTime();
					Timestamp endingTime = lockInfo.getCurrentTime();
					cutoffTime = startingTime;
					currentTime = endingTime;
					startLogTimeForAggregation = startingTime;
					long ts = 0;
					// Accumulates duration and volume across passes. adjustDataRangeToAggregate
					// uses these totals as the previous processing rate.
					lastAggrStats = new LockInformation(null, null, 0, 0, startLogTimeForAggregation, currentTime, 0);
					// Each pass aggregates one window and commits it separately. The loop repeats
					// until the window's start reaches the end time held by the lock, so a long
					// backlog is processed in slices rather than in one transaction.
					do {
						// impose a time limit of this much time (in millis) to aggregate
						int maxLogTimeSpan = getProcessingLimit("maxLogTimeSpanInMin") * 60 * 1000;

						// if the endingTime is too far ahead (there may have been a pause in the aggregation)
						// then change the endingTime to reflect the time span limit
						if ((currentTime.getTime() > (startLogTimeForAggregation.getTime() + maxLogTimeSpan))
								&& (maxLogTimeSpan > 0)) {
							currentTime = new Timestamp(startLogTimeForAggregation.getTime() + maxLogTimeSpan);
						}

						lastAggrStats.setCurrentTime(currentTime);
						connection = getConnection();

						status = AggregationStatus.INPROCESS;

						long updateCount = 0;
						logger.info("Starting aggregating data logged between " + startLogTimeForAggregation + " and "
								+ currentTime);

						if (logger.isDebugEnabled()) {
							logger.debug("Checking if aggregation required after locking table");
						}

						ts = System.currentTimeMillis();
						long tsIterationStart = ts;

						DataRange dataRangeForAggregation = checkForAnyTransactionsForThisAggr(connection,
								startLogTimeForAggregation, currentTime);
						long numberOfTranactionsToProcess = dataRangeForAggregation.getCount();
						logPerformanceData("Check for any transaction (" + dataRangeForAggregation + ")", ts);

						// No changes to the model tables are required if there
						// are no transactions to process
						// We still have to do the final commit outside the if
						ts = System.currentTimeMillis();
						// Short-circuit evaluation means the learning attributes are only
						// identified when there are transactions. The commit below still runs even
						// when nothing was processed, so the time window moves forward anyway.
						if ((numberOfTranactionsToProcess > 0)
								&& (identifyLearningAttributeValues(connection, dataRangeForAggregation) > 0)) {
							logPerformanceData("Identify learning attributes", ts);

							logger.debug("Performing aggregation");

							double countAgingRateLocal = getNewCountAgingRate(connection);

							// Limit the size of the range being processed based on the previous processing rate
							numberOfTranactionsToProcess = adjustDataRangeToAggregate(dataRangeForAggregation);

							ts = System.currentTimeMillis();
							updateAggregateOfferTable(connection, dataRangeForAggregation, countAgingRateLocal);
							logPerformanceData("Update offer table", ts);

							ts = System.currentTimeMillis();
							updateCount = updateAggregateAttrTable(connection, dataRangeForAggregation,
									countAgingRateLocal);
							logPerformanceData("Update offer attribute table", ts);

							ts = System.currentTimeMillis();
							ILearningHistoricalData data = new LearningHistoricalData(learningCacheManager);
							logger.debug("reading in the stats to evaluate predictivity");
							logPerformanceData("Create historical data", ts);

							ts = System.currentTimeMillis();
							learningConfigManager.getReader().updateLearningData(connection,
									connection.createStatement(), data);
							logPerformanceData("Update learning data", ts);

							ts = System.currentTimeMillis();
							logger.debug("calculating predictivity");
							predictivityUpdater.update(connection, data);
							logPerformanceData("Update predicatability", ts);

							ts = System.currentTimeMillis();
							logger.info("Finished aggregating " + numberOfTranactionsToProcess
									+ " staging records logged between " + startLogTimeForAggregation + " and "
									+ currentTime + " within " + (ts - tsIterationStart) + "msec");
						}

						ts = System.currentTimeMillis();
						long thisAggregationTimeLapse = (ts - tsIterationStart);

						totalNumberOfRecordsAggregated += numberOfTranactionsToProcess;
						getMBean().setNumberOfLastAffectedSummaryRecords(updateCount);
						getMBean().setNumberOfLastAggregatedStagingRecords(numberOfTranactionsToProcess);
						getMBean().setLastAggregationTimeLapse(thisAggregationTimeLapse);

						// Update the duration and volume information as we move along
						lastAggrStats.setAggregationDuration(lastAggrStats.getAggregationDuration() + thisAggregationTimeLapse);
						lastAggrStats.setRecordsAggregated(lastAggrStats.getRecordsAggregated() + numberOfTranactionsToProcess);

						// do the final commit
						ts = System.currentTimeMillis();
						if (connection != null) {
							closeConnection(connection, true);
							connection = null;
						}
						logPerformanceData("Final commit", ts);

						status = AggregationStatus.SUCCEEDED;
						getMBean().setLastAggregationTime(new Date(ts));

						// cutoffTime records the end of the last committed window. If a later pass
						// fails, the lock is still released with the end of the last successful
						// pass, not with the lock's original end time.
						cutoffTime = currentTime;
						startLogTimeForAggregation = currentTime;
						// Restore the full target end time, because earlier caps or shortening
						// only applied to the pass that just finished.
						currentTime = endingTime;
					} while (startLogTimeForAggregation.before(endingTime));
				}
			}
			catch (Exception ex) {
				// Only the uncommitted work of the failing pass is rolled back. Passes that were
				// already committed stay applied.
				DataSourceUtil.rollback(connection);
				status = AggregationStatus.FAILED;
				if (connection != null) {
					logger.error("Exception with connection " + System.identityHashCode(connection), ex);
				}

				throw ex;
			}
			finally {
				closeConnection(connection, false);

				// release lock
				long end = System.currentTimeMillis();
				try {
					// The lock is released only if it was acquired. lockConn is always closed in
					// the inner finally, even when releasing the lock throws.
					if (lockInfo != null) {
						long aggregationDuration =  end - start;
						// The time passed to releaseLock is the end of the last committed window.
						// It may be advanced to the current database time when a backlog is
						// building up.
						Timestamp optimizedUpdateTime = getOptimizedAggregationCompleteTime(totalNumberOfRecordsAggregated,
								cutoffTime, lockInfo.getLastAggregationTime().getTime());
						releaseLock(lockConn, lockInfo, optimizedUpdateTime, status,
								totalNumberOfRecordsAggregated, aggregationDuration);
						logPerformanceData("Release lock", end);

						// and include performance information for JMX
						mbean.setLastAggregationTimeLapse(aggregationDuration);
						mbean.setLastAggregationTime(new Date(end));
						mbean.setEstimatedNextAggregationTime(new Date(start
								+ (learningCacheManager.getLearningConfig()
										.getAggregateStatsIntervalInMinutes() * 60000)));
					}
				}
				finally {
					closeConnection(lockConn, true);
				}

				// update the last aggregation status for JMX
				if (status != null) {
					getMBean().setLastAggregationStatus(status);
					mbean.setEstimatedNextAggregationTime(new Date(start
							+ (learningCacheManager.getLearningConfig().getAggregateStatsIntervalInMinutes() * 60000)));
				}

				logger.info("Completed aggregation of offer stats with status " + status
						+ " after "
						+ (System.currentTimeMillis() - start) + "msec");
			}
		}
		// Refresh the cache
		refreshCache();
	}

	/**
	 * Aggregates the new offers and updates the learning statistics in the
	 * corresponding DB table.
	 *
	 *
	 * @throws SQLException
	 */
	protected void updateAggregateOfferTable(Connection connection, DataRange range, double newCountAgingRate)
			throws SQLException {
		long start = System.currentTimeMillis();

		Timestamp startTime = range.getStartLogTime();
		Timestamp endTime = range.getEndLogTime();

		// Insert zero values for new offers
		String query = getQuery("insertNewOffers");
		if (logger.isDebugEnabled()) {
			logger.debug("Inserting zero values for new offers:" + query + ":startTime:" + startTime + ":endTime:"
					+ endTime);
		}

		PreparedStatement preparedStatement = null;

		try {
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setTimestamp(1, startTime);
			preparedStatement.setTimestamp(2, endTime);

			int insertCount = preparedStatement.executeUpdate();
			if (logger.isDebugEnabled()) {
				logger.debug("Inserted this many rows to UACI_OfferStatsAll:" + insertCount + ":"
						+ (System.currentTimeMillis() - start));
			}
		}
		finally {
			DataSourceUtil.closeStatement(preparedStatement);
		}

		// rwa
		double historicCountAgingRate = 1.0 - newCountAgingRate;
		// A rate of exactly 0 means no aging. The plain sum update is used instead of the
		// recency-weighted update.
		if (newCountAgingRate != 0) {
			start = System.currentTimeMillis();

			// Update all existing offers using rwa
			query = getQuery("updateAggOfferWithRwa");
			if (logger.isDebugEnabled()) {
				logger.debug("Upgrading offerAll stats w/ rwa:" + query);
			}

			try {
				preparedStatement = connection.prepareStatement(query);
				preparedStatement.setTimestamp(1, startTime);
				preparedStatement.setTimestamp(2, endTime);
				// The parameter positions must match the placeholder order in the
				// "updateAggOfferWithRwa" query text.
				preparedStatement.setDouble(3, historicCountAgingRate);
				preparedStatement.setDouble(4, newCountAgingRate);

				preparedStatement.setTimestamp(5, startTime);
				preparedStatement.setTimestamp(6, endTime);
				preparedStatement.setDouble(7, historicCountAgingRate);
				preparedStatement.setDouble(8, newCountAgingRate);

				preparedStatement.setTimestamp(9, startTime);
				preparedStatement.setTimestamp(10, endTime);

				preparedStatement.setTimestamp(11, startTime);
				preparedStatement.setTimestamp(12, endTime);

				preparedStatement.setTimestamp(13, startTime);
				preparedStatement.setTimestamp(14, endTime);

				preparedStatement.setTimestamp(15, startTime);
				preparedStatement.setTimestamp(16, endTime);

				int updateCount = preparedStatement.executeUpdate();
				if (logger.isDebugEnabled()) {
					logger.debug("Updated this many rows to UACI_OfferStatsAll:" + updateCount + ":"
							+ (System.currentTimeMillis() - start));
				}
			}
			finally {
				DataSourceUtil.closeStatement(preparedStatement);
			}
		}
		else { // no rwa
			updateAggregateOfferTableWithoutAging(connection, range);
		}
	}


	protected long updateAggregateAttrTable(Connection connection, DataRange range, double newCountAgingRate)
			throws SQLException {
		long start = System.currentTimeMillis();
		String query = getQuery("insertNewAttrs");
		Timestamp startTime = range.getStartLogTime();
		Timestamp endTime = range.getEndLogTime();

		PreparedStatement preparedStatement = null;
		int insertCount = 0;

		try {
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setTimestamp(1, startTime);
			preparedStatement.setTimestamp(2, endTime);
			insertCount = preparedStatement.executeUpdate();

			if (logger.isDebugEnabled()) {
				logger.debug("Inserted this many rows into UACI_OfferStats:" + insertCount + ":"
						+ (System.currentTimeMillis() - start));
			}
		}
		finally {
			DataSourceUtil.closeStatement(preparedStatement);
		}

		// rwa
		double historicCountAgingRate = 1.0 - newCountAgingRate;
		if (newCountAgingRate != 0) {

			start = System.currentTimeMillis();
			query = getQuery("updateAggAttrWithRwa");
			int updateCount = 0;

			try {
				preparedStatement = connection.prepareStatement(query);

				// The positions must match the "updateAggAttrWithRwa" query. Its rate pairs sit at
				// 1-2 and 7-8, unlike the offer query.
				preparedStatement.setDouble(1, historicCountAgingRate);
				preparedStatement.setDouble(2, newCountAgingRate);
				preparedStatement.setTimestamp(3, startTime);
				preparedStatement.setTimestamp(4, endTime);

				preparedStatement.setTimestamp(5, startTime);
				preparedStatement.setTimestamp(6, endTime);
				preparedStatement.setDouble(7, historicCountAgingRate);
				preparedStatement.setDouble(8, newCountAgingRate);

				preparedStatement.setTimestamp(9, startTime);
				preparedStatement.setTimestamp(10, endTime);
				preparedStatement.setTimestamp(11, startTime);
				preparedStatement.setTimestamp(12, endTime);

				preparedStatement.setTimestamp(13, startTime);
				preparedStatement.setTimestamp(14, endTime);
				preparedStatement.setTimestamp(15, startTime);
				preparedStatement.setTimestamp(16, endTime);

				preparedStatement.setTimestamp(17, startTime);
				preparedStatement.setTimestamp(18, endTime);

				updateCount = preparedStatement.executeUpdate();

				if (logger.isDebugEnabled()) {
					logger.debug("updated this many rows into UACI_OfferStats:" + updateCount + ":"
							+ (System.currentTimeMillis() - start));
				}
			}
			finally {
				DataSourceUtil.closeStatement(preparedStatement);
			}

			return updateCount;
		}
		else { //no rwa
		    return updateAggregateAttrTableWithoutAging(connection, range);
		}

	}

	// does not use rwa
	protected long updateAggregateOfferTableWithoutAging(Connection connection, DataRange range) throws SQLException {
		long start = System.currentTimeMillis();

		Timestamp startTime = range.getStartLogTime();
		Timestamp endTime = range.getEndLogTime();

		String query = getQuery("updateAggOfferNoRwa");
		if (logger.isDebugEnabled()) {
			logger.debug("updating offerAll without RWA:" + query);
		}

		PreparedStatement preparedStatement = null;

		try {
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setTimestamp(1, startTime);
			preparedStatement.setTimestamp(2, endTime);
			preparedStatement.setTimestamp(3, startTime);
			preparedStatement.setTimestamp(4, endTime);

			preparedStatement.setTimestamp(5, startTime);
			preparedStatement.setTimestamp(6, endTime);
			preparedStatement.setTimestamp(7, startTime);
			preparedStatement.setTimestamp(8, endTime);

			preparedStatement.setTimestamp(9, startTime);
			preparedStatement.setTimestamp(10, endTime);

			preparedStatement.setTimestamp(11, startTime);
			preparedStatement.setTimestamp(12, endTime);

			preparedStatement.setTimestamp(13, startTime);
			preparedStatement.setTimestamp(14, endTime);

			int updateCount = preparedStatement.executeUpdate();

			if (logger.isDebugEnabled()) {
				logger.debug("Updated this many rows into UACI_OfferStatsAll:" + updateCount + ":"
						+ (System.currentTimeMillis() - start));
			}

			return updateCount;
		}
		finally {
			DataSourceUtil.closeStatement(preparedStatement);
		}
	}

	// does not use rwa
    protected long updateAggregateAttrTableWithoutAging(Connection connection, DataRange range) throws SQLException {
        long start = System.currentTimeMillis();

        Timestamp startTime = range.getStartLogTime();
        Timestamp endTime = range.getEndLogTime();

        String query = getQuery("updateAggAttrNoRwa");
        PreparedStatement preparedStatement = null;

        int updateCount = 0;

        try {
            preparedStatement = connection.prepareStatement(query);
            preparedStatement.setTimestamp(1, startTime);
            preparedStatement.setTimestamp(2, endTime);

            preparedStatement.setTimestamp(3, startTime);
            preparedStatement.setTimestamp(4, endTime);
            preparedStatement.setTimestamp(5, startTime);
            preparedStatement.setTimestamp(6, endTime);

            preparedStatement.setTimestamp(7, startTime);
            preparedStatement.setTimestamp(8, endTime);
            preparedStatement.setTimestamp(9, startTime);
            preparedStatement.setTimestamp(10, endTime);

            preparedStatement.setTimestamp(11, startTime);
            preparedStatement.setTimestamp(12, endTime);
            preparedStatement.setTimestamp(13, startTime);
            preparedStatement.setTimestamp(14, endTime);

            preparedStatement.setTimestamp(15, startTime);
            preparedStatement.setTimestamp(16, endTime);
            preparedStatement.setTimestamp(17, startTime);
            preparedStatement.setTimestamp(18, endTime);

            updateCount = preparedStatement.executeUpdate();

            if (logger.isDebugEnabled()) {
                logger.debug("Updated this many rows into UACI_OfferStats:" + updateCount + ":"
                        + (System.currentTimeMillis() - start));
            }
        }
        finally {
            DataSourceUtil.closeStatement(preparedStatement);
        }

        return updateCount;
    }

	/**
	 * Identifies the full range of transactions that should be included in the current aggregation.
	 *
	 * @param connection The DB Connection
	 * @param startTime The starting transaction time to be processed
	 * @param endTime The ending transaction time to be processed
	 * @return A DataRange object capturing the full range of transactions to be processed, including the logTime corresponding
	 * to the earliest, latest, lowest seqNum and highest seqNum.
	 * @throws SQLException
	 */
	private DataRange checkForAnyTransactionsForThisAggr(Connection connection, Timestamp startTime, Timestamp endTime)
			throws SQLException {
		DataRange range = null;

		PreparedStatement preparedStatement = null;
		ResultSet rs = null;

		try {
			long minSeqNum;
			// -1 marks "no records" as long as minSeqNum stays 0 or above. Everything that reads
			// the range relies on max < min meaning empty.
			long maxSeqNum = -1;  // We assume that the minSeqNum is a valid non-negative number, which implies that the maxSeqNum must be higher or account for no records
			Timestamp actStartTime;
			Timestamp actEndTime;

			// These are the times that are guaranteed to be included in the processing

			minSeqNum = 0;
			actStartTime = startTime;
			actEndTime = endTime;

			String query = getQuery("selectCountOnHowManyTransactionsForThisAggr");
			preparedStatement = connection.prepareStatement(query);

			preparedStatement.setTimestamp(1, startTime);
			preparedStatement.setTimestamp(2, endTime);

			rs = preparedStatement.executeQuery();

			if ((rs != null) && rs.next()) {
				minSeqNum = rs.getLong("MinSeqNum");
				if (!rs.wasNull()) {
					maxSeqNum = rs.getLong("MaxSeqNum");

					Timestamp actAttrStartTime = rs.getTimestamp("MinLogTime");
					// Both branches assign the requested bounds. Because of this, the attribute
					// query's actual log times never narrow the range; only the offer query below
					// can widen it.
					if (actAttrStartTime.after(startTime)) {
						actStartTime = startTime;
					}

					Timestamp actAttrEndTime = rs.getTimestamp("MaxLogTime");
					if (actAttrEndTime.before(endTime)) {
						actEndTime = endTime;
					}
				}
				else {
					// A null MinSeqNum means no attribute records. Setting maxSeqNum below
					// minSeqNum is what marks the range as empty.
					maxSeqNum = minSeqNum - 1; // Indicate no records
				}
			}
			// If the ResultSet is null, this line throws a NullPointerException. The statement is
			// then still closed by the finally block.
			rs.close(); // Close the result set
			DataSourceUtil.closeStatement(preparedStatement);

			query = getQuery("selectCountOfOfferTransactionsForThisAggregation");
			preparedStatement = connection.prepareStatement(query);

			preparedStatement.setTimestamp(1, startTime);
			preparedStatement.setTimestamp(2, endTime);

			rs = preparedStatement.executeQuery();

			if ((rs != null) && rs.next()) {
				// Only the null check matters here: the value is read so that wasNull() can tell
				// whether any offer records exist in the window. The sequence numbers kept in the
				// range come from the attribute query alone.
				rs.getLong("MinSeqNum");
				if (!rs.wasNull()) {
					Timestamp actOfferStartTime = rs.getTimestamp("MinLogTime");
					if (actOfferStartTime.before(actStartTime)) {
						actStartTime = actOfferStartTime;
					}

					Timestamp actOfferEndTime = rs.getTimestamp("MaxLogTime");
					if (actOfferEndTime.after(actEndTime)) {
						actEndTime = actOfferEndTime;
					}

					// When the attribute query found no records (maxSeqNum was set to minSeqNum -
					// 1), but offer records exist, maxSeqNum is raised to minSeqNum, so the range
					// no longer reads as empty.
					if (maxSeqNum < minSeqNum) {
						maxSeqNum = minSeqNum;
					}
				}
			}
			rs.close(); // Close the result set

			// The start is moved back by one millisecond, so a record logged exactly at the
			// earliest log time still falls inside the range, assuming the queries that read the
			// range use an exclusive lower bound.
			range = new DataRange(new Timestamp(actStartTime.getTime() - 1), actEndTime, minSeqNum, maxSeqNum);
		}
		finally {
			DataSourceUtil.closeStatement(preparedStatement);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Checking for transactions to process complete:" + range);
		}

		return range;
	}

	private int checkForAnyTransactionsSinceLastAggregation(Connection connection, Timestamp startTime)
			throws SQLException {
		int count = 0;
		String query = getQuery("selectCountOnHowManyTransactionsSinceLastAggr");

		if (logger.isDebugEnabled()) {
			logger.debug("Checking to see how many trans since last aggr:" + query);
		}

		PreparedStatement preparedStatement = null;
		ResultSet rs = null;

		try {
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setTimestamp(1, startTime);

			rs = preparedStatement.executeQuery();
			if ((rs != null) && rs.next()) {
				count = rs.getInt(1);
			}
		}
		finally {
			DataSourceUtil.closeResultSet(rs);
			DataSourceUtil.closeStatement(preparedStatement);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Number of transactions since last aggregation:" + count);
		}

		return count;
	}

	/*
	 * Identifies offer attributes whose values have not been inserted into
	 * UACI_AttributeValue before, adds them to UACI_AttributeValue, and
	 * associates the remaining values to the "other" value
	 *
	 * Returns the number of learning attributes
	 */
	private int identifyLearningAttributeValues(Connection connection, DataRange range) throws Exception {
		long start = System.currentTimeMillis();
		if (logger.isDebugEnabled()) {
			logger.debug("Start identifying learning attribute values.");
		}

		// Map: Key: Attribute Name; Values: Set of known attribute values

		Map<String, Set<Object>> currentValuesMap = getAttributeNamesAndValues(connection);
		Set<String> learningAttributes;
		learningAttributes = attributeValueManager.getAllLearningAttributes();

		// With no learning attributes, the caller skips the table updates for this window. The
		// window is still committed and moved past.
		if ((learningAttributes == null) || (learningAttributes.size() == 0)) {
			return 0;
		}

		Timestamp startTime = range.getStartLogTime();
		Timestamp endTime = range.getEndLogTime();

		for (String attrName : learningAttributes) {
			// The name is lower-cased so it matches the keys of currentValuesMap and the stored
			// attribute names.
			attrName = attrName.toLowerCase();

			// Pass in the values already known from the DB so they are not added again
			Set<AttrValue> valuesToAdd = identifyLearningAttributeValues(connection, attrName,
					currentValuesMap.get(attrName), endTime, startTime);

			if (valuesToAdd.size() > 0) {

				// Add new attribute values to database
				String query = getQuery("updateAttrValueTable");

				if (logger.isTraceEnabled()) {
					logger.trace("calling batch insert into UACI_AttributeValue:" + query);
				}

				PreparedStatement preparedStatement = null;

				try {
					preparedStatement = connection.prepareStatement(query);

					for (AttrValue attrValue : valuesToAdd) {
						// Values with a null string are never inserted. This is done per value, so
						// the rest of the batch still goes through.
						if (attrValue.getValue() == null) {
							continue;
						}

						preparedStatement.setString(1, attrName);
						preparedStatement.setString(2, attrValue.getValue());
						preparedStatement.setInt(3, attrValue.getType());
						preparedStatement.addBatch();
					}
					QueryUtil.executeBatch(preparedStatement, logger);
				}
				finally {
					DataSourceUtil.closeStatement(preparedStatement);

					if (logger.isTraceEnabled()) {
						logger.trace("calling batch insert into UACI_AttributeValue complete:"
								+ (System.currentTimeMillis() - start));
					}
				}
			}

			// Now, we shall assign "other" value to learning attributes in the transaction table

			setOtherValuesInTxTable(connection, attrName, endTime, startTime);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Identifying learning attribute values complete.");
		}

		return learningAttributes.size();
	}

	/*
	 * Identifies the new values of a learning attribute logged between
	 * startTime and endTime that are not among the known values, up to the
	 * configured maximum number of attribute values
	 */
	private Set<AttrValue> identifyLearningAttributeValues(Connection connection, String attributeName,
			Set<Object> valuesForName, Timestamp endTime, Timestamp startTime) throws SQLException {
		if (logger.isTraceEnabled()) {
			logger.trace("Calling identifyLearningAttributeValues for " + attributeName);
		}

		Set<AttrValue> attrValuesToAdd = new HashSet<AttrValue>();
		int numValuesForName = 0;

		if (valuesForName != null) {
			numValuesForName = valuesForName.size();
		}

		// Only continue if the number of values for the attribute name has not
		// reached the max
		int maxValuesForName = learningCacheManager.getLearningConfig().getMaxAttributeValues();
		// Once the stored values reach the configured maximum, no new values are added, and all
		// further values become "other".
		if (numValuesForName >= maxValuesForName) {
			return attrValuesToAdd;
		}

		String query = getQuery("identifyAttrs");
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;

		try {
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setTimestamp(1, startTime);
			preparedStatement.setTimestamp(2, endTime);

			preparedStatement.setString(3, attributeName);

			resultSet = preparedStatement.executeQuery();

			// Checking the count in the loop condition stops reading rows as soon as the maximum
			// is reached.
			while (resultSet.next() && (numValuesForName < maxValuesForName)) {
				String attrValueStr = resultSet.getString(1);
				int attrType = resultSet.getInt(2);
				Object attrValue = AttrValue.getObjectFromString(attrValueStr, attrType);

				// If it is a new value and we haven't reached the limit, we add to the list.
				// Values equal to the "other" value are skipped.
				if ((attrValue != null) &&
						((valuesForName == null) || !valuesForName.contains(attrValue)) &&
						!attributeValueManager.getOtherAttributeValue().equalsIgnoreCase(attrValueStr)) {
					attrValuesToAdd.add(new AttrValue(attrValueStr, attrType));
					numValuesForName++;
				}
				if (logger.isTraceEnabled()) {
					logger.trace(
							"Identified new attribute value " + attrValue + " for attribute name " + attributeName);
				}
			}

			return attrValuesToAdd;
		}
		finally {
			DataSourceUtil.closeResultSet(resultSet);
			DataSourceUtil.closeStatement(preparedStatement);

			if (logger.isTraceEnabled()) {
				logger.trace("Calling identifyLearningAttributeValues complete.");
			}
		}
	}

	/*
	 * This method sets the "other" value for all attribute values in
	 * UACI_OfferStatsTx that are not in UACI_AttributeValue
	 */
	protected void setOtherValuesInTxTable(Connection connection, String attrName, Timestamp endTime,
			Timestamp startTime) throws SQLException {
		String query = getQuery("updateOtherVals");

		if (logger.isTraceEnabled()) {
			logger.trace("calling update other key:" + query);
		}

		PreparedStatement preparedStatement = null;

		try {
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setString(1, attributeValueManager.getOtherAttributeValue());
			// Fixed type code passed with the "other" value.
			preparedStatement.setInt(2, 1);
			preparedStatement.setTimestamp(3, startTime);
			preparedStatement.setTimestamp(4, endTime);
			preparedStatement.setString(5, attrName);
			preparedStatement.setString(6, attrName);
			preparedStatement.setString(7, attributeValueManager.getOtherAttributeValue());

			int updateCount = preparedStatement.executeUpdate();

			if (logger.isTraceEnabled()) {
				logger.trace("calling update other key complete with this many rows:" + updateCount);
			}
		}
		finally {
			DataSourceUtil.closeStatement(preparedStatement);
		}
	}

	/**
	 * If more transactions have come in since endTime than were processed
	 * in this run, and the elapsed time since startTimeForThisAggregation is
	 * greater than the configured factor times the aggregation interval,
	 * the current database time is returned instead of endTime.
	 *
	 * This returns the adjusted low range of new transactions that requires aggregation.
	 * @throws Exception
	 */
	protected Timestamp getOptimizedAggregationCompleteTime(long numberOfTransactionsProcessedForThisRun,
			Timestamp endTime, long startTimeForThisAggregation) throws Exception {

		// elapsed time in millis
		long elapsedTimeForThisAggregation = (System.currentTimeMillis() - startTimeForThisAggregation);

		Connection connection = null;

		try {
			// Get a connection so we can get the current database time
			// to use in the adjusting of the aggregation time.
			connection = getConnection();
			int numberOfTransactionsThatJustCameIn = checkForAnyTransactionsSinceLastAggregation(connection, endTime);

			// the aggregation interval is multiplied by the interact.learning.aggregation.elapsedtimefactor
			// setting
			int elapsedTimeFactor = MiscellaneousUtils
					.getPropertyWithDefault("interact.learning.aggregation.elapsedtimefactor", 2);

			if (logger.isDebugEnabled()) {
				logger.debug("getOptimizedAggregationCompleteTime with :" + numberOfTransactionsProcessedForThisRun
						+ ":" + endTime
						+ ":" + elapsedTimeForThisAggregation
						+ ":" + numberOfTransactionsThatJustCameIn
						+ ":" + elapsedTimeFactor);
			}

			// The time is advanced only when the backlog grew beyond what this run processed and
			// the run took longer than the factor times the interval. Worked example: with factor
			// 2 and a 5 minute interval, the run must have taken more than 10 minutes.
			if ((numberOfTransactionsThatJustCameIn > numberOfTransactionsProcessedForThisRun) &&
					// if this took longer
					(elapsedTimeForThisAggregation > elapsedTimeFactor * learningCacheManager.getAggregationIntervalInMillis())) {
				endTime = getCurrentTimeInDb(connection);

				if (logger.isDebugEnabled()) {
					logger.debug("getOptimizedAggregationCompleteTime - adjusting aggTime :" + endTime);
				}
			}
		}
		finally {
			if (connection != null) {
				closeConnection(connection, true);
				connection = null;
			}
		}

		return endTime;
	}

	/**
	 * Limits the range to aggregate so that, at the rate recorded for the
	 * previous iterations, processing takes no longer than the configured
	 * auto adjust percentage of the aggregation interval. If the range is
	 * shortened, the end log time of the range and currentTime are moved
	 * back accordingly.
	 *
	 * @param range
	 * @return Adjusted numberOfTransactionsToProcess
	 */
	private long adjustDataRangeToAggregate(DataRange range) throws Exception {
		long minSeqNum = range.getStartSeqNum();
		long maxSeqNum = range.getEndSeqNum();
		long recordsToProcess = range.getCount();

		long prevDuration = lastAggrStats.getAggregationDuration();
		long prevVolume = lastAggrStats.getRecordsAggregated();

		// The shortening applies only when the range holds more than one sequence number and there
		// is a measured rate from earlier iterations of this run. The first iteration always keeps
		// its full range.
		if ((minSeqNum > 0) &&
				(maxSeqNum > minSeqNum) &&
				(prevDuration > 0) &&
				(prevVolume > 0)) {
			LearningBean learningBean = ConfigurationManager.getInstance().getLearningBean();
			int adjustPercentage = learningBean.getAutoAdjustPercentage();
			if (adjustPercentage > 0) {
				float adjustRatio = (float) adjustPercentage / 100;

				long expectedProcessTime = (long) (((float) recordsToProcess / (float) prevVolume) * (float) prevDuration);

				long initDuration = range.getTimeLapse();

				long maxDuration = (long) (adjustRatio
						* learningBean.getAggregateStatsIntervalInMinutes()
						* 60000.0F);

				// Worked example: 10000 records at the previous rate of 5000 records per 60000 ms
				// gives expectedProcessTime = 120000. With 50% of a 2 minute interval, maxDuration
				// = 60000, so volumeRatio = 0.5 and only the first half of the time span and
				// records is processed.
				if (expectedProcessTime > maxDuration) {
					// Shorten the time span after the start log time by the ratio of allowed to expected processing time
					float volumeRatio = ((float) maxDuration) / ((float) expectedProcessTime);

					long actDuration = (long) (volumeRatio * initDuration);

					Timestamp lastAggrTime = range.getStartLogTime();

					// Moving currentTime back also moves the iteration's end. The do-while loop
					// then resumes from here, because startLogTimeForAggregation is set to
					// currentTime after the commit.
					currentTime = new Timestamp(lastAggrTime.getTime() + actDuration);
					recordsToProcess = (long) (volumeRatio * recordsToProcess);
					logger.info(
							"Due to the extra large volume of the staging data, will only process OfferStatsTx records that were logged prior to " + currentTime + " instead of " + range.getEndLogTime() + ", which is roughly "
							+ volumeRatio +
							" of the total records"
							);
					// The caller passes this same range object to the update methods, so the
					// shortened end log time bounds every query that follows.
					range.setEndLogTime(currentTime);
				}

			}
		}

		return recordsToProcess;
	}

	private Timestamp getCurrentTime(Connection connection) throws SQLException {
		if (currentTime == null) {
			currentTime = getCurrentTimeInDb(connection);
			// Stepping back one second from database time leaves a margin for records still being
			// written at that moment. The result is cached in currentTime, so this only happens
			// when no time has been set.
			currentTime.setTime(currentTime.getTime() - 1000); // subtract 1 second
		}

		return currentTime;
	}

	/*
	 * This sets values that the aggregator can reuse so that the aggregator does
	 * not have to recalculate these values.
	 */
	@Override
	public void setTimesAndRate(Timestamp currentTime,
			Timestamp lastAggrTime,
			Double newCountAgingRate) {
		this.currentTime = currentTime;
		startLogTimeForAggregation = lastAggrTime;
		this.newCountAgingRate = newCountAgingRate;
	}

	/*
	 * Returns the RWA that was set, or calculates it from the current
	 * time and the last aggregation time.
	 */
	private double getNewCountAgingRate(Connection connection) throws SQLException {
		// A rate set through setTimesAndRate is reused for every later pass. It is never cleared
		// here, so it is not recomputed per window.
		if (newCountAgingRate == null) {
			long endTime = getCurrentTime(connection).getTime();
			long startTime = lastAggrStats.getLastAggregationTime().getTime();

			// A last aggregation time of 0 or less counts as missing, and one interval is assumed
			// instead. The -1 keeps startTime strictly below endTime.
			if (startTime <= 0) {
				// No valid last aggregation time; assume one aggregation interval
				startTime = endTime - learningCacheManager.getAggregationIntervalInMillis() - 1;
			}
			else if (startTime >= endTime) { // Something is wrong, recover

				// This keeps the span at least 1 ms, so the recency computation never sees a zero
				// or negative interval.
				startTime = endTime - 1;
			}

			return learningCacheManager.computeAdjustedRecencyRate(endTime, startTime);
		}
		else {
			return newCountAgingRate;
		}
	}
}
