/*
 * Turns staged offer transaction records into per-offer, per-attribute-value summary statistics
 * while an aggregation lock is held. Staged offer IDs are split into sorted partitions. For each
 * SeqNum slice that fits the time budget, AggregatorWorker tasks read grouped counts per
 * partition, the calling thread merges them into a summary loaded once at the start and caps new
 * values by count, and UpdateWorker tasks compute predictability and RWA and write summary rows.
 * Failed partitions go to a failover query, and records left when time runs out go to
 * OverflowWorker tasks. Offer-level totals, cleanup and lock release follow.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.LearningBean;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.impl.AttrValue;
import com.pridaria.interact.util.IdRange;
import com.pridaria.interact.util.MiscellaneousUtils;
import com.pridaria.interact.util.Pair;
import com.pridaria.interact.util.Partition;
import com.pridaria.interact.util.dbaccess.DatabaseType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/**
 * Aggregates the staged learning records into the offer and offer attribute
 * summary data, processing the staging records in parallel per offer ID partition.
 */
@Component("aggregatorV2")
public class LearningAggregatorV2 extends AbstractLearningAggregator {

    private static final InteractLogger _logger = InteractLogger
            .getLogger(LearningAggregatorV2.class);
    
    /**
     * Upper bound on the rows an UpdateWorker gathers into its batches before it executes and
     * commits them. It is read once at class load from the system property and defaults to 10000
     * when the property is absent.
     */
    private static final int maxBatchSize;
    static {
        String batchSizeStr = System.getProperty("com.pridaria.interact.learning.aggregator.maxBatchSize");
        int batchSize = 10000;
        if (batchSizeStr != null) {
            try {
                // Any parse failure, for example a value like "10k", leaves the 10000 default in
                // place because the catch block is empty.
                batchSize = Integer.valueOf(batchSizeStr);
            } catch (Throwable t) {
                
            }
        }
        maxBatchSize = batchSize;
    }
    
    /**
     * Only logs. It is synchronized on the instance, as aggregateLearningStats is, so it cannot
     * run while an aggregation pass is in progress.
     */
    public synchronized void initialize() {
        _logger.debug("Initializing aggregator");
    }
    
    /**
     * Nothing to release here: each aggregation pass creates its own executor and shuts it down
     * before returning.
     */
    public void shutdown() {
        
    }

    /**
     * Thread count from the learning configuration's numberOfThreads parameter, defaulting to 10
     * when the parameter is missing or not an integer. It bounds both the number of offer
     * partitions and the pool's maximum size, so it must be at least 1. With 0, splitting staged
     * offers divides by zero, and with no staged offers ThreadPoolExecutor rejects a maximum pool
     * size of 0.
     */
    private int getMaxConcurrency() {
        int threads = 10;
        String paramValue = ConfigurationManager.getInstance().getLearningBean()
                .getParameter("numberOfThreads");
        if (paramValue != null) {
            try {
                threads = Integer.valueOf(paramValue);
            } catch (Exception e) {
            }
        }
        return threads;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void aggregateLearningStats(boolean force) throws Exception {
        if (isAggregationEnabled()) {
            doAggregation(force);
        }
        // Runs whether or not aggregation is enabled and whether or not a lock was obtained, but
        // is not reached when doAggregation throws.
        refreshCache();
    }
    
    /**
     * Runs one full aggregation pass. When getLock returns null the body is skipped, the status is
     * still reported as SUCCEEDED and no lock is released. Otherwise the finally block releases
     * the lock with the final status whether the pass completes or throws, and shuts the executor
     * down.
     */
    private void doAggregation(boolean force) throws Exception {
        AggregationStatus status = AggregationStatus.NONE;
        String txTableToProcess = null;
        LockInformation aggregationLockInfo = null;
        // Start of the whole pass. It is used for the duration passed to releaseLock, the mbean
        // time lapse and the estimated next run.
        long start = System.currentTimeMillis();
        long recordsAggregated = 0L;
        long recordsGenerated = 0L;
        ExecutorService executor = null;
        try {
            _logger.info("Starting aggregation of offer stats");
            long ts = System.currentTimeMillis();
            aggregationLockInfo = getLock(force, null, true /* aggregate tx data */);
            logPerformanceData("Check if aggregation is required: ", ts);
            // A null result skips every step below, including the offer-level update and the
            // truncation of the staging table.
            if (aggregationLockInfo != null) {
                // The aggregate table is the staging table this pass drains. Its name is
                // substituted into every staging query, and the table is truncated at the end of
                // the pass.
                txTableToProcess = aggregationLockInfo.getAggregateTableName();
                status = AggregationStatus.INPROCESS;

                // ******** Step 1 - Get current attribute/offer records from DB
                ts = System.currentTimeMillis();
                // Loaded once and reused across all iterations. Each iteration merges into it, and
                // UpdateWorkers read and change the offers it holds, so the state written in one
                // iteration is the base for the next.
                LearningDataEntity currentSummaryRecords = retrieveCurrentOfferAttributeValues();
                logPerformanceData("Retrieve current learning data", ts);

                ts = System.currentTimeMillis();
                int maxThreads = getMaxConcurrency();
                // The partitions are fixed for the whole pass, so every iteration submits exactly
                // one AggregatorWorker and one UpdateWorker per partition.
                List<Partition> offerIdPartitions = getOffersInStagingTables(maxThreads, aggregationLockInfo.getAggregateTableName());
                logPerformanceData("Get offer IDs for process", ts);

                ts = System.currentTimeMillis();
                // The core size equals the partition count and the queue is unbounded, so the pool
                // never grows past that core size. When maxThreads is at least 1, the partition
                // count never exceeds it, so the pool constructor's check that the core size is
                // not above the maximum holds. With no staged offers the core size is zero and no
                // task is ever submitted.
                executor = new ThreadPoolExecutor(offerIdPartitions.size(), maxThreads, 1, TimeUnit.MINUTES, 
                        new LinkedBlockingQueue<Runnable>());
                logPerformanceData("Create thread pool", ts);
                
                // Log-time range for the offer-level tables, independent of the SeqNum slicing
                // below. It is null when the offer staging table is empty, which turns the offer
                // update and delete at the end of the pass into no-ops.
                DataRange aggregationOfferDataRange = getDataRangeForOfferAggregation(aggregationLockInfo);
                // The data retrieval and merging is done in a few iterations,
                // limiting the number of records to process in each iteration
                DataRange aggregationAttrDataRange = getSeqNumRangeForAggregation(aggregationLockInfo);
                // The budget is 90% of the configured interval. For example, a 10-minute interval
                // gives 10 * 60 * 1000 * 0.9 = 540000 ms. Each iteration's duration is subtracted
                // from it, and once it reaches zero the remaining records are overflowed instead
                // of aggregated.
                long availableTimeForAggregation = (long) (ConfigurationManager.getInstance().getLearningBean()
                        .getAggregateStatsIntervalInMinutes() * 60 * 1000 * 0.9); // reserve 10% for post-processing
                // Carries the previous slice into adjustSeqNumRangeForIteration, which starts the
                // next slice one SeqNum after the previous slice's end. After the loop it holds
                // the first slice that was not processed.
                DataRange iterationDataRange = null;
                while (true) {
                    ts = System.currentTimeMillis();
                    iterationDataRange = adjustSeqNumRangeForIteration(
                            aggregationLockInfo, aggregationAttrDataRange, iterationDataRange, availableTimeForAggregation);
                    // An exhausted budget still yields the whole remainder of the range. So
                    // leaving the loop with a non-empty range means time ran out, and that range
                    // is overflowed after the loop.
                    if (iterationDataRange == null
                            || iterationDataRange.getCount() <= 0L
                            || availableTimeForAggregation <= 0L) {
                        break;
                    }
                    
                    _logger.info("Starting aggregating data logged within range " + iterationDataRange.toString());
                    // Iteration timing starts after the slice lookup. The aging rate computed next
                    // spans from the slice's earliest log time to the lock's current time, so each
                    // slice is aged by the age of its own data.
                    long startTS = System.currentTimeMillis();
                    
                    // Calculate count aging rate
                    double countAgingRateLocal = getNewCountAgingRate(iterationDataRange.getStartLogTime(), aggregationLockInfo.getCurrentTime());
                    
                    // The attribute values currently known
                    ts = System.currentTimeMillis();
                    // Re-read every iteration so that values persisted by
                    // persistNewAttributeValues in the previous iteration count against the
                    // per-attribute limit.
                    Map<String, Set<Object>> currentValuesMap = getAttributeNamesAndValues(null/* status */);
                    logPerformanceData("Get current attributes and values", ts);
                    // Candidate values not yet persisted, keyed by attribute and then by value,
                    // with their present counts summed. mergeStagingDataToSummaryData builds it
                    // and findAttributeValuesToNormalize ranks it.
                    ConcurrentMap<String, ConcurrentMap<Object, AtomicInteger>> newAttributeValues = 
                            new ConcurrentHashMap<>();
                    // Workers may add to this set from pool threads, hence the synchronized
                    // wrapper. A fresh set for each iteration keeps one slice's failures out of
                    // the next slice.
                    Set<Partition> failedOfferIdPartitions = Collections.synchronizedSet(new HashSet<Partition>());
                    ts = System.currentTimeMillis();
                    Map<OfferAttributeValueUnit, OfferAttributeValueData> stagingDataMap = 
                            retrieveStagingData(executor, offerIdPartitions, txTableToProcess, iterationDataRange, currentValuesMap, 
                                    currentSummaryRecords, newAttributeValues, failedOfferIdPartitions);
                    logPerformanceData("Retrieve staging data", ts);
                    
                    ts = System.currentTimeMillis();
                    // Runs on the calling thread only after every retrieval future has completed
                    // or timed out, so the summary entity is not changed while AggregatorWorkers
                    // are still reading.
                    long iterRecordsAggregated = mergeStagingDataToSummaryData(currentSummaryRecords, stagingDataMap, currentValuesMap, 
                            newAttributeValues);
                    recordsAggregated += iterRecordsAggregated;
                    logPerformanceData("Merge staging data", ts);
                    
                    // ******** Step 3 - figure out attribute values to persist and normalize
                    // Generate map "new attribute values" and "overflow attribute values"
                    ts = System.currentTimeMillis();
                    Map<String, Set<Object>> newValuesMap = new HashMap<String, Set<Object>>();
                    Map<String, Set<Object>> overflowValuesMap = new HashMap<String, Set<Object>>();
                    findAttributeValuesToNormalize(currentValuesMap, newAttributeValues, newValuesMap, overflowValuesMap);
                    //We'd no longer use newAttributeValues in this iteration
                    logPerformanceData("Figure out attribute values to normalize", ts);
                    
                    // ******** Step 4 - for each offer, calculate the predictability and RWA
                    // and store the result in the summary table
                    ts = System.currentTimeMillis();
                    // Each UpdateWorker receives only the offers of its own partition from the
                    // shared summary.
                    long iterRecordsGenerated = updateSummaryDate(
                            executor, offerIdPartitions, overflowValuesMap, countAgingRateLocal,
                            currentSummaryRecords, failedOfferIdPartitions);
                    recordsGenerated += iterRecordsGenerated;
                    logPerformanceData("Calculate RWA and persistence", ts);

                    // ******** Step 5 - perform the a batch update operation for all the
                     // newly added attributes and values
                    ts = System.currentTimeMillis();
                    // Persisted after the summary rows, so the next iteration's
                    // getAttributeNamesAndValues sees these values as already known.
                    persistNewAttributeValues(newValuesMap);
                    logPerformanceData("Persist new attribute values", ts);
                    
                    // Runs after the update step, so partitions that failed in either retrieval or
                    // update are handled together for this slice's SeqNum range.
                    if (failedOfferIdPartitions.size() > 0) {
                        ts = System.currentTimeMillis();
                        processFailedTransactions(aggregationLockInfo, iterationDataRange, failedOfferIdPartitions);
                        logPerformanceData("Process failed records", ts);
                    }

                    // Measured from startTS, so the slice lookup query before it is not counted
                    // against the iteration.
                    long iterationDuration = System.currentTimeMillis() - startTS;
                    _logger.info("Completed aggregating data within range " + iterationDataRange.toString());
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("Aggregation completed after " + iterationDuration 
                                + " msec. # of processed records in the staging table: " + iterRecordsAggregated
                                + ", and # of updated/created records in the summary table: " + iterRecordsGenerated);
                    }
                    
                    // When the lock carries no usable history, it is rebuilt with this iteration's
                    // volume and duration, giving the next slice a measured rate to size itself
                    // by. The additions below then accumulate onto it.
                    if ((aggregationLockInfo.getAggregationDuration() <= 0)
                            || (aggregationLockInfo.getRecordsAggregated() <= 0)) {
                        aggregationLockInfo = new LockInformation(
                                aggregationLockInfo.getActiveTableName(),
                                aggregationLockInfo.getAggregateTableName(),
                                iterRecordsAggregated,
                                iterationDuration,
                                aggregationLockInfo.getLastAggregationTime(),
                                aggregationLockInfo.getCurrentTime(),
                                aggregationLockInfo.getVersion());
                    }                    

                    //For mbean
                    mbean.setNumberOfLastAggregatedStagingRecords(recordsAggregated);
                    mbean.setNumberOfLastAffectedSummaryRecords(recordsGenerated);
                    // For example, with 540000 ms left and a 200000 ms iteration, 340000 ms remain
                    // for sizing the next slice.
                    availableTimeForAggregation -= iterationDuration;
                    aggregationLockInfo.setAggregationDuration(aggregationLockInfo.getAggregationDuration() + iterationDuration);
                    aggregationLockInfo.setRecordsAggregated(aggregationLockInfo.getRecordsAggregated() + recordsAggregated);
                }
                
                // Only the unprocessed slice reaches this point. OverflowWorkers consolidate its
                // records from the aggregate table into the active table, as their trace messages
                // put it, before the aggregate table is truncated below.
                if (iterationDataRange != null && iterationDataRange.getCount() > 0) {
                    ts = System.currentTimeMillis();
                    overflowStagingData(executor, offerIdPartitions, aggregationLockInfo, iterationDataRange);
                    logPerformanceData("Overflow data", ts);
                }
                // Stops the pool from accepting further tasks. The call in the finally block
                // repeats this on the failure path, and a second shutdown has no further effect.
                executor.shutdown();
                
                ts = System.currentTimeMillis();
                // Offer-level aging covers the whole time since the last aggregation, unlike the
                // per-slice rate used for the attribute statistics.
                double countAgingRateLocal = getNewCountAgingRate(aggregationLockInfo.getLastAggregationTime(), aggregationLockInfo.getCurrentTime());
                updateAggregateOfferTable(aggregationOfferDataRange, countAgingRateLocal);
                logPerformanceData("Aggregate learning data for offers", ts);
                
                ts = System.currentTimeMillis();
                // Deletes by the log-time range captured before the loop, whose end is the lock's
                // current time.
                deleteStagingData(aggregationOfferDataRange);
                logPerformanceData("Delete staging offer data", ts);
                
                ts = System.currentTimeMillis();
                deleteUnusedLearningAttributes();
                logPerformanceData("Delete unused learning attributes", ts);
                
                ts = System.currentTimeMillis();
                // Truncation comes last, after the overflow and failover steps have consolidated
                // the rows that still need processing.
                truncateStagingTxData(txTableToProcess);
                logPerformanceData("Delete processed attribute values", ts);
            }

            status = AggregationStatus.SUCCEEDED;
        } catch (Throwable t) {
            // Any throwable marks the pass FAILED. Exceptions are rethrown unchanged, while other
            // throwables, such as errors, are wrapped in a RuntimeException to fit the throws
            // clause.
            status = AggregationStatus.FAILED;
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw new RuntimeException(t);
        } finally {
            if (executor != null) {
                executor.shutdown();
            }
            long end = System.currentTimeMillis();
            // The lock is released only if it was acquired. The release records the final status,
            // the cumulative staging record count and the wall-clock duration of the whole pass.
            if (aggregationLockInfo != null) {
                long aggregationDuration = end - start;
                releaseLock(null, aggregationLockInfo, aggregationLockInfo. getCurrentTime(), status, 
                        recordsAggregated, aggregationDuration);
                logPerformanceData("Release lock", end);

                mbean.setLastAggregationTimeLapse((end - start));
                mbean.setLastAggregationTime(new Date(end));
                // The next run is estimated as the pass start plus one interval. For example, a
                // start at 1,000,000 ms with a 15-minute interval gives 1,900,000 ms.
                mbean.setEstimatedNextAggregationTime(
                    new Date(start + (learningCacheManager.getLearningConfig().getAggregateStatsIntervalInMinutes() * 60 * 1000)));
            }
            
            mbean.setLastAggregationStatus(status);
            _logger.info("Completed aggregation of learning data, which took "
                    + (System.currentTimeMillis() - start) + "msec");
        }
    }
    
    /**
     * Submits one UpdateWorker per partition and sums the summary rows they report. Each future is
     * waited on in turn with the same timeout, so the total wait can reach that timeout times the
     * partition count. A timeout cancels the task with interruption. A timeout or any other
     * exception adds the partition to the failed set and contributes nothing to the total.
     */
    private long updateSummaryDate(
    		ExecutorService executor, 
    		List<Partition> offerIdPartitions, 
    		Map<String, Set<Object>> overflowValuesMap,
    		double countAgingRateLocal, 
    		LearningDataEntity currentSummaryRecords,
    		Set<Partition> failedOfferIdPartitions) {
        int actualThreads = offerIdPartitions.size();
    	long recordsGenerated = 0L;
        // Workers and futures share list indexes, so a failing future can be traced back to its
        // worker's partition for logging and failure tracking.
        List<UpdateWorker> updaters = new ArrayList<>(actualThreads);
        List<Future<Long>> updateResults = new ArrayList<>(actualThreads);
        if (_logger.isDebugEnabled()) {
        	_logger.debug("Will use " + actualThreads + " for updating records in uaci_offerstats table");
        }
        for (int idx = 0; idx < actualThreads; idx++) {
        	Partition offerIdRange = offerIdPartitions.get(idx);
        	// The offers handed over are those of the summary entity that fall within the
        	// partition's starting-to-ending ID range.
        	UpdateWorker t = new UpdateWorker(offerIdRange, overflowValuesMap, countAgingRateLocal, 
        	        currentSummaryRecords.getOffersInRange(new IdRange(offerIdRange.getStartingId(), offerIdRange.getEndingId())), failedOfferIdPartitions);
        	updaters.add(t);
            Future<Long> r = executor.submit(t);
            updateResults.add(r);
        }

        // 40% of the interval, for example 0.4 * 15 * 60 * 1000 = 360000 ms for a 15-minute
        // interval. It applies to each future's get separately.
        long timeout = (long) (0.4*learningCacheManager.getLearningConfig().getAggregateStatsIntervalInMinutes() * 60 * 1000);    // reserve 40% for update
        for (int idx = 0; idx < updateResults.size(); idx++) {
        	Future<Long> r = updateResults.get(idx);
        	try {
        		Long updatedRecords = r.get(timeout, TimeUnit.MILLISECONDS);
        		if (updatedRecords != null) {
        			recordsGenerated += updatedRecords;
        		}

        	} catch (Exception e) {
        		Partition offerIdRange = updaters.get(idx).getOfferIdRange();
        		if (e instanceof TimeoutException) {
        			//Abort the update
        			r.cancel(true);
        			_logger.warn("It took exceptionally long to process records with offerID " + offerIdRange + " - abort");
        		} else {
        			_logger.warn("Error happened while processing records with offerID " + offerIdRange + " - abort", e);
        		}
        		failedOfferIdPartitions.add(offerIdRange);
        	}
        }

    	return recordsGenerated;
    }
    
    /**
     * Runs one AggregatorWorker per partition for the given SeqNum slice and combines their maps.
     * Keys include the offer ID, and each partition holds different offers, so putAll does not
     * overwrite entries across partitions. A partition that times out or fails contributes nothing
     * and is recorded as failed. The worker also records its own SQL failures, so the same
     * partition may be added twice, which the set absorbs.
     */
    private Map<OfferAttributeValueUnit, OfferAttributeValueData> retrieveStagingData(
    		ExecutorService executor, 
    		List<Partition> offerIdPartitions, 
    		String txTableToProcess, 
    		DataRange dataRange, 
    		Map<String, Set<Object>> currentValuesMap,
    		LearningDataEntity currentSummaryRecords, 
    		ConcurrentMap<String, ConcurrentMap<Object, AtomicInteger>> newAttributeValues,
    		Set<Partition> failedOfferIdPartitions) {
    	int actualThreads = offerIdPartitions.size();
        List<AggregatorWorker> aggregators = new ArrayList<>(actualThreads);
        List<Future<Map<OfferAttributeValueUnit, OfferAttributeValueData>>> aggregateResults = new ArrayList<>(actualThreads);
        if (_logger.isDebugEnabled()) {
        	_logger.debug("Will use " + actualThreads + " for retrieving records from offerstatstx table");
        }
        for (int idx = 0; idx < actualThreads; idx++) {
        	AggregatorWorker w = new AggregatorWorker(txTableToProcess, offerIdPartitions.get(idx), dataRange, failedOfferIdPartitions);
        	aggregators.add(w);
            Future<Map<OfferAttributeValueUnit, OfferAttributeValueData>> result = executor.submit(w);
            aggregateResults.add(result);
        }

        // 80% of the interval for each future, for example 720000 ms for a 15-minute interval.
        long timeout = (long) (0.8*learningCacheManager.getLearningConfig().getAggregateStatsIntervalInMinutes() * 60 * 1000);    // reserve 80% for retrieval and merging

        Map<OfferAttributeValueUnit, OfferAttributeValueData> stagingDataMap = new HashMap<>();
        
        for (int idx = 0; idx < aggregateResults.size(); idx++) {
        	Future<Map<OfferAttributeValueUnit, OfferAttributeValueData>> r = aggregateResults.get(idx);
            try {
            	Map<OfferAttributeValueUnit, OfferAttributeValueData> processedRecords = r.get(timeout, TimeUnit.MILLISECONDS);
            	if (processedRecords != null) {
            		stagingDataMap.putAll(processedRecords);
            	}
            } catch (Exception e) {
            	Partition offerIdRange = aggregators.get(idx).getOfferIdRange();
            	if (e instanceof TimeoutException) {
            		//Abort the retrieval
                    r.cancel(true);
            		_logger.warn("It took exceptionally long to retrieve records with offerID " + offerIdRange + " - abort");
            	} else {
            		_logger.warn("Error happened while retrieving records with offerID " + offerIdRange + " - abort", e);
            	}
            	failedOfferIdPartitions.add(offerIdRange);
            }
        }
        
        return stagingDataMap;
    }
    
    /**
     * Submits one OverflowWorker per partition for the unprocessed slice and waits for each in
     * turn, up to 30% of the interval. Failures and timeouts are only logged: the partition is not
     * added to any failed set, and the pass moves on.
     */
    private void overflowStagingData(ExecutorService executor, List<Partition> offerIdPartitions, LockInformation lockInfo, DataRange dataRange) {
    	int actualThreads = offerIdPartitions.size();
        List<OverflowWorker> overflowers = new ArrayList<>(actualThreads);
        List<Future<Integer>> overflowResults = new ArrayList<>(actualThreads);
        if (_logger.isDebugEnabled()) {
        	_logger.debug("Will use " + actualThreads + " to consolidate extra staging records");
        }
        for (int idx = 0; idx < actualThreads; idx++) {
        	OverflowWorker w = new OverflowWorker(lockInfo, offerIdPartitions.get(idx), dataRange);
        	overflowers.add(w);
            Future<Integer> result = executor.submit(w);
            overflowResults.add(result);
        }

        long timeout = (long) (0.3*learningCacheManager.getLearningConfig().getAggregateStatsIntervalInMinutes() * 60 * 1000);    // give it some time. But if that's exceeded, just throw the whole thing away
        for (int idx = 0; idx < overflowResults.size(); idx++) {
        	Partition offerIdRange = overflowers.get(idx).getOfferIdPartition();
        	Future<Integer> r = overflowResults.get(idx);
            try {
            	Integer consolidatedRecords = r.get(timeout, TimeUnit.MILLISECONDS);
            	if (consolidatedRecords != null) {
            		_logger.info("Consolidate staging records whose SeqNum are between " + dataRange
            				+ " and belong to offers " + offerIdPartitions + " into " + consolidatedRecords + " records for the next run");
            	}
            } catch (Exception e) {
            	if (e instanceof TimeoutException) {
            		//Abort the overflow
                    r.cancel(true);
            		_logger.warn("It took exceptionally long to overflow records with offerID " + offerIdRange + " within SeqNum range " + dataRange + " - abort");
            	} else {
            		_logger.warn("Error happened while overflowing records with offerID " + offerIdRange + " within SeqNum range " + dataRange + " - abort");
            	}
            }
        }
    }
    
    /**
     * Passes the failed partitions' staged records for this slice to the failover query, with the
     * active and aggregate table names substituted in. Each partition is handled on one shared
     * connection in its own transaction. Its offer IDs are batch-inserted with offerInsert, the
     * failover statement runs bound to the slice's first and last SeqNum and the partition's
     * starting and ending ID, and the connection commits. An SQL error on one partition is logged,
     * and the loop moves on to the next partition.
     */
    private void processFailedTransactions(
    		LockInformation lockInfo, 
    		DataRange dataRange,
    		Set<Partition> failedOfferIdPartitions) throws Exception {
    	if (lockInfo == null || failedOfferIdPartitions == null || failedOfferIdPartitions.size() == 0) {
    		return;
    	}
    	
        String activeTxTable = lockInfo.getActiveTableName();
        String aggregateTxTable = lockInfo.getAggregateTableName();
        String sqlConsolidate = getQuery("failover",
                new Pair<>("%CUR_OFFER_STATS_TX_TBL%", activeTxTable), new Pair<>("%PREV_OFFER_STATS_TX_TBL%", aggregateTxTable));
        String sqlOfferInsert = getQuery("offerInsert");
    	Connection conn = null;
    	try {
    		conn = getConnection();
    		PreparedStatement stmtConsolidate = conn.prepareStatement(sqlConsolidate);
    		PreparedStatement stmtOfferInsert = conn.prepareStatement(sqlOfferInsert);
    		for (Partition offerIds : failedOfferIdPartitions) {
    			if (_logger.isDebugEnabled()) {
    				_logger.debug("Consolidating failed staging records within the range of offerIDs " + offerIds + " and SeqNum " + dataRange);
    			}
    			try {
    				// Both prepared statements are reused across partitions, so the previous
    				// partition's batch and parameters are cleared first.
    				stmtOfferInsert.clearBatch();
    				for (Long id : offerIds) {
    		            stmtOfferInsert.setLong(1, id);
    		        	stmtOfferInsert.addBatch();
    		        }
    		        stmtConsolidate.clearParameters();
    		        stmtConsolidate.setLong(1, dataRange.getStartSeqNum());
    		        stmtConsolidate.setLong(2, dataRange.getEndSeqNum());
    		        stmtConsolidate.setLong(3, offerIds.getStartingId());
    		        stmtConsolidate.setLong(4, offerIds.getEndingId());
    		        // The offer rows are inserted before the failover statement runs, and both
    		        // fall under the same commit.
    		        stmtOfferInsert.executeBatch();
    		        stmtConsolidate.executeUpdate();
    		        conn.commit();
    			} catch (SQLException sqle) {
    				_logger.error("Error re-inserting the offers failed aggregation " + offerIds, sqle);
    			}
    		}
    	} catch (SQLException e) {
    		_logger.error("Error re-inserting the offers failed aggregation " + failedOfferIdPartitions, e);
    	} finally {
    		DataSourceUtil.closeConnection(conn, true /*commitOrRollback*/);
    	}
    }
    
    /**
     * Empties the drained staging table with a single statement and commits. Other than DB2 and
     * Oracle, the query runs as configured.
     */
    private void truncateStagingTxData(String txTableName) throws Exception {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Truncating TX data in table " + txTableName);
        }
        
        Connection conn = null;
        try {
            conn = getConnection();
            String sql = getQuery("truncateOfferStatsTx", new Pair<>("%PREV_OFFER_STATS_TX_TBL%", txTableName));
            DatabaseType dbType = getDatabaseType();
            // On DB2 and Oracle a REUSE STORAGE clause is appended, which keeps the table's
            // allocated space after the rows are removed.
            if (dbType == DatabaseType.DB2) {
                sql += " reuse storage immediate";
            } else if (dbType == DatabaseType.Oracle) {
                sql += " reuse storage";
            }
            PreparedStatement stmt = conn.prepareStatement(sql);
            stmt.executeUpdate();
            conn.commit();
        } finally {
            DataSourceUtil.closeConnection(conn, true /*commitOrRollback*/);
        }
    }
    
    /**
     * Folds one slice's staged counts into the in-memory summary and returns the sum of their
     * record counts. A value not yet known for its attribute becomes a candidate when the
     * attribute still has room below the configured maximum. Otherwise the counts are stored under
     * the other-attribute value. The room check counts only values already persisted, so
     * candidates can exceed the limit here. findAttributeValuesToNormalize makes the final cut by
     * count.
     */
    private long mergeStagingDataToSummaryData(
    		LearningDataEntity currentSummaryRecords, 
    		Map<OfferAttributeValueUnit, OfferAttributeValueData> stagingRecords,
    		Map<String, Set<Object>> currentValuesMap,
    		ConcurrentMap<String, ConcurrentMap<Object, AtomicInteger>> newAttributeValues) {
        int maxNumberOfAttributeValues = learningCacheManager.getLearningConfig().getMaxAttributeValues();
        String overflowAttributeValue = learningCacheManager.getLearningConfig().getOtherAttributeValue();
        
        long recordsAggregated = 0L;
    	Iterator<Map.Entry<OfferAttributeValueUnit, OfferAttributeValueData>> iterStagingRecords = stagingRecords.entrySet().iterator();
        while (iterStagingRecords.hasNext()) {
            Map.Entry<OfferAttributeValueUnit, OfferAttributeValueData> record = iterStagingRecords.next();
            OfferAttributeValueUnit unit = record.getKey();
            long offerId = unit.offerId;
            String attrName = unit.attributeName;
            Object attrValue = unit.attributeValue;
            if (_logger.isTraceEnabled()) {
                _logger.trace("Processing staging data " + unit);
            }

            OfferAttributeValueData value = record.getValue();

            // Counts source staging rows, not distinct keys. For example, a key grouped from 40
            // rows adds 40.
            recordsAggregated += value.recordCount;
            Set<Object> currentValues = currentValuesMap.get(attrName);
            if (_logger.isTraceEnabled()) {
                _logger.trace("Current values for offer " + offerId + " and attribute " + attrName + ": " + currentValues);
            }
            // if this is an absolutely new value 
            if (currentValues == null || !currentValues.contains(attrValue)) {
            	if (_logger.isTraceEnabled()) {
                    _logger.trace("Creating a new bucket for " + unit);
                }
            	// For example, with a maximum of 50 and 48 known values there are 2 free slots.
            	// With 50 known values the result is 0, and the value is replaced by the
            	// other-attribute value.
            	int maxValidValues = (currentValues == null)?
                		maxNumberOfAttributeValues:(maxNumberOfAttributeValues - currentValues.size());
            	// ...but we have no space left - map it to 'other'
            	if (maxValidValues <= 0) {
            		Object origValue = attrValue;
                    attrValue = overflowAttributeValue;
                    if (_logger.isTraceEnabled()) {
                        _logger.trace("Too many values already recorded. Using overflow value " + attrValue + " offer " + offerId + " and attribute " + attrName + " instead of " + origValue);
                    }
            	} else {
            		// Candidate present counts are summed across offers, so a value seen in
            		// several offers is ranked by its total present count.
            		ConcurrentMap<Object, AtomicInteger> valuesForAttribute = 
                            MiscellaneousUtils.putAndGetFromConcurrentMap(newAttributeValues, attrName, new ConcurrentHashMap<Object, AtomicInteger>());
                	AtomicInteger countForValue = MiscellaneousUtils.putAndGetFromConcurrentMap(valuesForAttribute, attrValue, new AtomicInteger(0));
                	countForValue.addAndGet(value.presentCount);
            	}
            }
            // The staged counts go to the summary under the value as it stands after the check.
            // Counts for values without room therefore land on the other-attribute value for that
            // offer and attribute.
            AttributeValueEntity stagingEntity = new AttributeValueEntity(attrValue, value.acceptCount, value.presentCount);

            currentSummaryRecords.addValueEntity(offerId, attrName, stagingEntity);
        }
        
        return recordsAggregated;
    }
    
    /**
     * Consolidates one partition's records from the leftover SeqNum range on a pool thread with
     * its own connection. The partition's offer IDs are batch-inserted, then the overflow query
     * runs with the range and the partition's ID bounds, all in one commit.
     */
    private class OverflowWorker implements Callable<Integer>{
    	private final String activeTxTable;
        private final String aggregateTxTable;
    	private final DataRange overflowDataRange;
    	private final Partition offerIds;
    	
    	public Partition getOfferIdPartition() {
    		return offerIds;
    	}
    	
    	public OverflowWorker(
    			LockInformation lockInfo,
    			Partition offerIdPartition,
    			DataRange dataRange) {
    		activeTxTable = lockInfo.getActiveTableName();
            aggregateTxTable = lockInfo.getAggregateTableName();
            offerIds = offerIdPartition;
    		overflowDataRange = dataRange;
    	}
    	
    	public Integer call() throws Exception {
    		// Returns null for a missing or empty range, which the caller treats as nothing
    		// consolidated.
    		if (overflowDataRange == null || overflowDataRange.getCount() == 0L) {
        		return null;
        	}
        	
        	if (_logger.isTraceEnabled()) {
                _logger.trace("Consolidating staging records with offerId " + offerIds + " within the range of SeqNum " + 
            		  overflowDataRange + " from table " + aggregateTxTable + " to table " + activeTxTable);
            }
        	long ts = System.currentTimeMillis();
        	String sqlConsolidate = getQuery("overflow",
                    new Pair<>("%CUR_OFFER_STATS_TX_TBL%", activeTxTable), new Pair<>("%PREV_OFFER_STATS_TX_TBL%", aggregateTxTable));
            String sqlOfferInsert = getQuery("offerInsert");
            Connection conn = null;
            try {
            	conn = getConnection();
                PreparedStatement stmtConsolidate = conn.prepareStatement(sqlConsolidate);
                PreparedStatement stmtOfferInsert = conn.prepareStatement(sqlOfferInsert);
                for (Long id : offerIds) {
                	stmtOfferInsert.setLong(1, id);
                    stmtOfferInsert.addBatch();
                }
                
                stmtConsolidate.clearParameters();
                stmtConsolidate.setLong(1, overflowDataRange.getStartSeqNum());
                stmtConsolidate.setLong(2, overflowDataRange.getEndSeqNum());
                stmtConsolidate.setLong(3, offerIds.getStartingId());
                stmtConsolidate.setLong(4, offerIds.getEndingId());
                stmtOfferInsert.executeBatch();
                // The row count reported by the overflow query is returned, and the caller logs it
                // as the number of consolidated records.
                int consolidatedRecords = stmtConsolidate.executeUpdate();
                conn.commit();
                
                if (_logger.isTraceEnabled()) {
                    _logger.trace("Consolidated " + consolidatedRecords + " records with offerId " + offerIds + " within the range of SeqNum " + 
                          overflowDataRange +  " from table " + aggregateTxTable + " to table " + activeTxTable);
                }
                
                return consolidatedRecords;
        	} finally {
        		DataSourceUtil.closeConnection(conn, true /*commitOrRollback*/);
        		// Logged in the finally block so the timing appears even when a statement throws.
        		logPerformanceData("Process " + overflowDataRange.getCount() + " overflow records", ts);
        	}
    	}
    }
    
    /**
     * Finishes one partition's offers after the merge: it renames overflowed values, recomputes
     * predictability and RWA, and writes the changed rows. It works only on the offers handed to
     * it, so parallel workers do not share offer objects. They do share the overflow map and the
     * failed-partition set.
     */
    private class UpdateWorker implements Callable<Long>{
    	private final Partition offerIdRange;
    	private Map<String, Set<Object>> overflowValuesMap;
        private double countAgingRateLocal;
        private Map<Long, OfferEntity> offersToProcess;
        private Set<Partition> failedOfferIdPartitions;

    	public UpdateWorker(
    			Partition offerIdRange, 
    			Map<String, Set<Object>> overflowValuesMap, 
    			double countAgingRateLocal,
    			Map<Long, OfferEntity> offersToProcess,
    			Set<Partition> failedOfferIdPartitions) {
    		this.offerIdRange = offerIdRange;
    		this.countAgingRateLocal = countAgingRateLocal;
    		this.overflowValuesMap = overflowValuesMap;
    		this.offersToProcess = offersToProcess;
    		this.failedOfferIdPartitions = failedOfferIdPartitions;
    	}
    	
    	public Partition getOfferIdRange() {
    		return offerIdRange;
    	}
    	
    	public Long call() throws Exception {
            // Values ranked out by findAttributeValuesToNormalize are renamed to the
            // other-attribute value in every offer before any statistic is computed, so
            // predictability and RWA see them merged.
            String overflowAttributeValue = attributeValueManager.getOtherAttributeValue();
            for (Map.Entry<String, Set<Object>> e : overflowValuesMap.entrySet()) {
            	for (OfferEntity offer : offersToProcess.values()) {
            		offer.changeAttributeValue(e.getKey(), e.getValue(), overflowAttributeValue);
            	}
            }

            boolean enablePruning = learningCacheManager.getLearningConfig().isPruningEnabled();
            Set<String> learningAttributes = attributeValueManager.getAllLearningAttributes();
            // Predictability is computed over all of this worker's offers at once. A result whose
            // offer ID is not in the worker's map is skipped below.
            List<EntropyAttribute> list = PredictivityCalculator.executePredictivityCalculations(offersToProcess.values(), learningAttributes, enablePruning);
            for (EntropyAttribute e : list) {
                long offerId = e.getOfferId();
                OfferEntity offer = offersToProcess.get(offerId);
                if (offer == null) {
                	continue;
                }
                String name = e.getName();
                int predictability = e.getPredictivity();
                offer.updatePredictability(name, predictability);
            }

            // The recency period is configured in hours. For example, 24 hours gives 24 * 3600000
            // = 86400000 ms.
            long recencyPeriodInMS = learningCacheManager.getLearningConfig().getRecencyWeightingPeriod() * 60L * 60L * 1000L;
            
            for (OfferEntity offer : offersToProcess.values()) {
            	offer.calculateRWA(countAgingRateLocal, recencyPeriodInMS);
            }
            
            long recordsUpdated = updateLearningData();
            
            if (_logger.isDebugEnabled()) {
                _logger.debug("Updated " + recordsUpdated + " summary records for offer " + offerIdRange);
            }
            
            return recordsUpdated;
        }
    	
    	/**
    	 * Writes each offer's values through three batched statements. Rows of attributes no
    	 * longer configured for learning are deleted, new values are inserted, changed values are
    	 * updated, and unchanged values add nothing. Offers are accumulated and flushed together,
    	 * and each flush commits. A failed flush affects only the offers gathered since the last
    	 * commit, which are then recorded as a failed partition. Returns the total of inserted,
    	 * updated and deleted rows from successful flushes.
    	 */
    	private long updateLearningData() throws Exception {
            if (_logger.isTraceEnabled()) {
                _logger.trace("Updating " + offersToProcess + " summary records within offerID range " + offerIdRange);
            }
            
            Connection conn = null;
            int totalCountInsert, totalCountUpdate, totalCountDelete;
            try {
                conn = getConnection();
                Set<String> learningAttributes = attributeValueManager.getAllLearningAttributes();
                PreparedStatement stmtInsert = conn.prepareStatement(getQuery("insertOfferStats"));
                PreparedStatement stmtUpdate = conn.prepareStatement(getQuery("updateOfferStats"));
                PreparedStatement stmtDelete = conn.prepareStatement(getQuery("deleteOfferStats"));
                totalCountInsert = totalCountUpdate = totalCountDelete = 0;
                int countInsert = 0;
                int countUpdate = 0;
                int countDelete = 0;
                // Collects the IDs of offers queued since the last commit. If the flush throws,
                // this set is reported as failed.
                Partition offerIdsBeingUpdated = new Partition();
                // Counts the offers still to be read, so the last offer always triggers a flush.
                // An empty offer map never flushes and returns 0.
                int countdown = offersToProcess.size();
                for (OfferEntity offer : offersToProcess.values()) {
                	offerIdsBeingUpdated.add(offer.getOfferId());
                	countdown--;
                    for (AttributeEntity attribute : offer.getAttributes()) {
                        for (AttributeValueEntity value : attribute.getAttributeValues()) {
                            String attributeName = attribute.getAttributeName();
                            AttrValue attrValue = AttrValue.getStringFromObject(value.getValue());

                            if (!learningAttributes.contains(attributeName)) {
                                stmtDelete.setLong(1, offer.getOfferId());
                                stmtDelete.setString(2, attributeName);
                                stmtDelete.setString(3, attrValue.getValue());
                                stmtDelete.addBatch();
                                
                                countDelete++;
                            } else if (value.isNew()) {
                                stmtInsert.setLong(1, offer.getOfferId());
                                stmtInsert.setString(2, attributeName);
                                stmtInsert.setString(3, attrValue.getValue());
                                stmtInsert.setInt(4, attrValue.getType());
                                stmtInsert.setLong(5, value.getPresentCount());
                                stmtInsert.setLong(6, value.getAcceptCount());
                                stmtInsert.setFloat(7, (float) value.getAcceptRWA());
                                stmtInsert.setFloat(8, (float) value.getRejectRWA());
                                stmtInsert.setInt(9, attribute.getPredictability());
                                stmtInsert.setLong(10, System.currentTimeMillis()); // start
                                                                                     // time
                                stmtInsert.addBatch();
                                
                                countInsert++;
                            } else if (value.isUpdated()) {
                                stmtUpdate.setLong(1, value.getPresentCount());
                                stmtUpdate.setLong(2, value.getAcceptCount());
                                stmtUpdate.setFloat(3, (float) value.getAcceptRWA());
                                stmtUpdate.setFloat(4, (float) value.getRejectRWA());
                                stmtUpdate.setLong(5, attribute.getPredictability());
                                stmtUpdate.setLong(6, offer.getOfferId());
                                stmtUpdate.setString(7, attributeName);
                                stmtUpdate.setString(8, attrValue.getValue());
                                stmtUpdate.addBatch();
                                
                                countUpdate++;
                            }
                            value.postSave();
                        }
                    }
                    int numberOfOffersInBatch = offerIdsBeingUpdated.getSize();
                    // Flushes after the last offer, or when the queued row count, projected for
                    // one more offer of average size, reaches maxBatchSize. Integer division
                    // applies. For example, 3 offers with 9000 queued rows give 9000 * 4 / 3 =
                    // 12000 >= 10000, so they flush now, while 3 offers with 6000 rows give 8000
                    // and keep accumulating.
                    if (countdown == 0 
                    		|| ((countInsert + countUpdate + countDelete) * (numberOfOffersInBatch + 1)) / numberOfOffersInBatch 
                        		>= maxBatchSize) {
                    	try {
                    		if (_logger.isDebugEnabled()) {
            					_logger.debug(String.format("To insert %d records, update %d records, and delete %d records in the summary table", 
            							countInsert, countUpdate, countDelete));
            				}
                            // Empty batches are skipped, so only statement types with queued rows
                            // are executed.
                            if (countInsert > 0) {
                                stmtInsert.executeBatch();
                            }
                            if (countUpdate > 0) {
                                stmtUpdate.executeBatch();
                            }
                            if (countDelete > 0) {
                                stmtDelete.executeBatch();
                            }
                            // A single commit covers the inserts, updates and deletes of every
                            // queued offer.
                            conn.commit();
                            
                            totalCountInsert += countInsert;
                            countInsert = 0;
                            totalCountUpdate += countUpdate;
                            countUpdate = 0;
                            totalCountDelete += countDelete;
                            countDelete = 0;
                            
                            Iterator<Long> iterUpdatedOffers = offerIdsBeingUpdated.iterator();
                            while (iterUpdatedOffers.hasNext()) {
                            	Long offerId = iterUpdatedOffers.next();
                            	OfferEntity updatedOffer = offersToProcess.get(offerId);
                            	
                	            for (AttributeEntity updatedAttribute : updatedOffer.getAttributes()) {
                	                for (AttributeValueEntity updatedValue : updatedAttribute.getAttributeValues()) {
                	                	updatedValue.postSave();
                	                }
                	            }
                            }
                    	} catch (SQLException sqle) {
                    		_logger.warn("Error updating the summary data for records with offerID(s) " + offerIdsBeingUpdated, sqle);
                    		// The queued offer IDs are recorded as one partition, which
                    		// processFailedTransactions handles after the update step.
                    		failedOfferIdPartitions.add(offerIdsBeingUpdated);
                    	} finally {
                    		// Reset in the finally block, so the next group starts empty whether
                    		// the flush committed or failed.
                    		offerIdsBeingUpdated = new Partition();
                    	}
                    }
                }
                if (_logger.isTraceEnabled()) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("Inserted ").append(totalCountInsert).append(" records, ");
                    msg.append("Updated ").append(totalCountUpdate).append(" records, ");
                    msg.append("Deleted ").append(totalCountDelete).append( " records, ");
                    msg.append(" within offerID range ").append(offerIdRange);
                    _logger.trace(msg.toString());
                }
            } finally {
                DataSourceUtil.closeConnection(conn, true /* commitOrRollback */);
            }
            
            return totalCountInsert + totalCountUpdate + totalCountDelete;
        }
    }
    
    /**
     * Reads one partition's grouped staging counts for a SeqNum slice on a pool thread. It returns
     * them keyed by offer, attribute name and converted value.
     */
    private class AggregatorWorker implements Callable<Map<OfferAttributeValueUnit, OfferAttributeValueData>> {
    	private final String txTableName;
    	private final Partition offerIdRange;
    	private final DataRange dataRange;
    	private Set<Partition> failedOfferIdPartitions;

    	public AggregatorWorker(String txTableName, Partition offerIdRange, DataRange dataRange, Set<Partition> failedOfferIdPartitions) {
    		this.txTableName = txTableName;
    		this.offerIdRange = offerIdRange;
    		this.dataRange = dataRange;
    		this.failedOfferIdPartitions = failedOfferIdPartitions;
    	}
    	
    	public Partition getOfferIdRange() {
    		return offerIdRange;
    	}
    	
    	public Map<OfferAttributeValueUnit, OfferAttributeValueData> call() throws Exception {
    		// ******** Step 2 - grouping the translated data from Tx tables
	        // generate a map "offerId + attributeName + attributevalue -> count"
	        
	        Map<OfferAttributeValueUnit, OfferAttributeValueData> stagingRecords = new HashMap<>();
	        retrieveStagingOfferAttributeValues(stagingRecords);
	        return stagingRecords;
    	}
    	
    	/**
    	 * Query parameters are bound in this order: starting offer ID, ending offer ID, first
    	 * SeqNum, last SeqNum. Rows for attributes outside the learning set are counted but
    	 * dropped. If two rows produce equal keys after value conversion, the later row replaces
    	 * the earlier one in the map.
    	 */
    	private void retrieveStagingOfferAttributeValues(Map<OfferAttributeValueUnit, OfferAttributeValueData> stagingRecords) throws Exception {
    		if (_logger.isDebugEnabled()) {
                _logger.debug("Retrieving tx records within offerID range " + offerIdRange + " and SeqNum range " + dataRange);
            }
    		
    		// We are going to return only those attributes that are involved in learning, i.e. we drop all others 
            // using the cached attributeValueManager list of names.
            Set<String> learningAttributes = attributeValueManager.getAllLearningAttributes();

            String sql = getQuery("groupOfferStatsRx", new Pair<String, String>("%PREV_OFFER_STATS_TX_TBL%", txTableName));
            Connection conn = null;
            try {
                conn = getConnection();
                PreparedStatement stmt = null;
                stmt = conn.prepareStatement(sql);
                stmt.setLong(1, offerIdRange.getStartingId());
                stmt.setLong(2, offerIdRange.getEndingId());
                stmt.setLong(3, dataRange.getStartSeqNum());
                stmt.setLong(4, dataRange.getEndSeqNum());
                ResultSet rs = stmt.executeQuery();

                int countAll = 0;
                int countForProcess = 0;
                while (rs.next()) {
                	String attrName = rs.getString("AttributeName");
                	//Only process attributes designated for learning - all others are just dropped
                	if (learningAttributes.contains(attrName)) {
                		OfferAttributeValueUnit unit = new OfferAttributeValueUnit(
                    			rs.getLong("OfferID"),
                    			attrName,
                    			rs.getString("AttributeValue"),
                    			rs.getInt("AttributeType"));
                		OfferAttributeValueData data = new OfferAttributeValueData(
                				rs.getInt("RecordCount"),
                				rs.getInt("PresentCount"),
                				rs.getInt("AcceptCount"));
                		stagingRecords.put(unit, data);
                		
                		countForProcess++;
                	}
                	countAll++;
                }
                rs.close();
                if (_logger.isTraceEnabled()) {
                	_logger.trace("Retrieved " + countAll + " tx records within offerID range " + offerIdRange + " and SeqNum range " + dataRange + ", out of them " + countForProcess + " will be processed");
                }
            } catch (SQLException e) {
            	// Recorded here and then rethrown, so the caller's future also fails and adds the
            	// same partition again.
            	failedOfferIdPartitions.add(offerIdRange);
            	if (_logger.isDebugEnabled()) {
            		_logger.debug("Error happened while retrieving tx records within offerID range " + offerIdRange + " and SeqNum range " + dataRange, e);
            	}
            	throw e;
            } finally {
                DataSourceUtil.closeConnection(conn, true /* commitOrRollback */);
            }
            
    	}
    }
    
    /**
     * All offer/attribute stats have been recorded and summarized. Delete the data within the
     * given LogTime range from the staging table UACI_OfferTxAll to keep it slim.
     */
    private void deleteStagingData(DataRange dataRange) throws Exception {
    	// A null range comes from getDataRangeForOfferAggregation when the offer staging table had
    	// no rows.
    	if (dataRange == null) {
    		if (_logger.isDebugEnabled()) {
        		_logger.debug("Nothing to delete in table UACI_OfferTxAll");
        	}
            return;
    	}
    	
    	if (_logger.isDebugEnabled()) {
    		_logger.debug("Deleting data in table UACI_OfferTxAll within range " + dataRange);
    	}
    	
        Connection conn = null;
        try {
            conn = getConnection();
            String sql = getQuery("deleteOfferTxAll");
            PreparedStatement stmt = conn.prepareStatement(sql);
            // The range starts one millisecond before the earliest log time, so the earliest row
            // lies strictly after the start.
            stmt.setTimestamp(1, dataRange.getStartLogTime());
            stmt.setTimestamp(2, dataRange.getEndLogTime());
            stmt.executeUpdate();
            conn.commit();
        } finally {
            DataSourceUtil.closeConnection(conn, true /* commitOrRollback */);
        }
    }
    
    /**
     * Delete aggregated value rows for attributes that are no longer configured in the 
     * list of learning attributes.
     * 
     * @throws Exception
     */
    private void deleteUnusedLearningAttributes() throws Exception {
        // Returns early when no learning attributes are configured, so the generated IN list is
        // never empty.
        Set<String> learningAttributes = attributeValueManager.getAllLearningAttributes();
        if (learningAttributes == null || learningAttributes.size() == 0) {
            return;
        }
        // Builds a quoted SQL list, in set iteration order, of lowercased names with single quotes
        // doubled. For example, the names Region and a'b give ('region','a''b').
        StringBuilder learningAttributesStr = new StringBuilder("(");
        for (String learningAttribute : learningAttributes) {
        	learningAttributesStr.append("'").append(learningAttribute.toLowerCase().replace("'", "''")).append("'").append( ",");
        }
        if (learningAttributesStr.length() > 0) {
        	// Drops the comma that follows the last name.
        	learningAttributesStr.deleteCharAt(learningAttributesStr.length() - 1);
        }
        learningAttributesStr.append(")");
        String query = getQuery("delUnusedAttrStats", new Pair<String, String>("%ATTRIBUTE_LIST%", learningAttributesStr.toString()));

        Connection connection = null;
        try {
            connection = getConnection();
            Statement statement = connection.createStatement();

            query = getQuery("delUnusedAttr", new Pair<String, String>("%ATTRIBUTE_LIST%", learningAttributesStr.toString()));
            if (_logger.isDebugEnabled()) {
                _logger.debug("Deleting old attributes from uaci_attributeValue: " + query);
            }
            // Runs on a plain statement because the attribute list is substituted into the query
            // text rather than bound as parameters.
            int deleteCount = statement.executeUpdate(query);
            if (_logger.isDebugEnabled()) {
                _logger.debug("Deleted this many rows of old attribute data:" + deleteCount);
            }
        } finally {
            DataSourceUtil.closeConnection(connection, true /* commitOrRollback */);
        }
    }
    
    /**
     * Given current count of attribute values and new ones we may want to plug to
     * the summary data set generate two maps. One will present values that are to
     * be plug as is. Another will list all the attribute values that will be converted
     * to 'overflow'
     * 
     * @param currentValuesMap
     * @param newAttributeValues
     * @param newValuesMap
     * @param overflowValuesMap
     */
    private void findAttributeValuesToNormalize(
    		Map<String, Set<Object>> currentValuesMap, 
    		Map<String, ConcurrentMap<Object, AtomicInteger>> newAttributeValues,
    		Map<String, Set<Object>> newValuesMap,
    		Map<String, Set<Object>> overflowValuesMap) {
    	int maxNumberOfAttributeValues = learningCacheManager.getLearningConfig().getMaxAttributeValues();
    	Set<String> learningAttributes = attributeValueManager.getAllLearningAttributes();

        // Orders candidates by descending count. For example, counts 10, 7 and 2 come out in that
        // order.
        Comparator<Map.Entry<Object, AtomicInteger>> counterComparator = new Comparator<Map.Entry<Object, AtomicInteger>>() {
        	@Override
        	public int compare(Map.Entry<Object, AtomicInteger> object1, Map.Entry<Object, AtomicInteger> object2) {
        		return object2.getValue().get() - object1.getValue().get();
        	}
        };

        // candidate new values are already merged together to make sure we're considering
        // values with a correct count.
        for (Map.Entry<String, ConcurrentMap<Object, AtomicInteger>> e : newAttributeValues.entrySet()) {
        	String attrName = e.getKey();
        	// A null learning set skips this check, so every attribute is processed.
        	if (learningAttributes != null && !learningAttributes.contains(attrName)) {
        		if (_logger.isDebugEnabled()) {
        			_logger.debug("Attribute " + attrName + " is not configured for learning - skip");
        		}
        		continue;
        	}
            List<Map.Entry<Object, AtomicInteger>> sortedValues = new ArrayList<>(e.getValue().entrySet());
            Collections.sort(sortedValues, counterComparator);
            Set<Object> currentValues = currentValuesMap.get(attrName);
            // For example, a maximum of 5 with 3 known values leaves 2 slots, so candidates with
            // counts 10, 7 and 2 become new, new and overflow.
            int maxValidValues = (currentValues == null)?
            		maxNumberOfAttributeValues:(maxNumberOfAttributeValues - currentValues.size());
            Set<Object> overflowValues = new HashSet<Object>();
            Set<Object> newValues = new HashSet<Object>();
            //This loop will take the top 'maxValidValues' number of values and plug them 
            // into the summary while all others will be classified as overflow
            for (Map.Entry<Object, AtomicInteger> val : sortedValues) {
            	Object attrValue = val.getKey();
            	// The value returned by getOtherAttributeValue is never a candidate and uses no
            	// slot, because the decrement below is skipped for it.
            	if (attributeValueManager.getOtherAttributeValue().equals(attrValue)) {
            		continue;
            	}
            	if (maxValidValues <= 0) {
            		overflowValues.add(attrValue);
            	} else {
            		newValues.add(attrValue);
            	}
            	// Keeps decrementing below zero, so every later value in the sorted list falls
            	// into overflow.
            	maxValidValues--;
            }
            if (!overflowValues.isEmpty()) {
            	if (_logger.isDebugEnabled()) {
        			_logger.debug("For attribute " + attrName + ", values " + String.valueOf(overflowValues) + " will be treated as OTHER");
        		}
                overflowValuesMap.put(attrName, overflowValues);
            }
            if (!newValues.isEmpty()) {
            	if (_logger.isDebugEnabled()) {
        			_logger.debug("For attribute " + attrName + ", values " + String.valueOf(newValues) + " will be added");
        		}
                newValuesMap.put(attrName, newValues);
            }
        }
    }

    /**
     * Populate the aggregate offer stats table with aggregated tx data.
     */
    private void updateAggregateOfferTable(DataRange dataRange, double newCountAgingRate) throws Exception {
    	if (dataRange == null) {
    		if (_logger.isDebugEnabled()) {
        		_logger.debug("Nothing to aggregate in table UACI_OfferTxAll");
        	}
            return;
    	}
    	
    	if (_logger.isDebugEnabled()) {
    		_logger.debug("Aggregating data in table UACI_OfferTxAll within range " + dataRange + " with aging rate " + newCountAgingRate);
    	}
    	
        Timestamp startTime = dataRange.getStartLogTime();
        Timestamp endTime = dataRange.getEndLogTime();
        
        long start = System.currentTimeMillis();

        // Inserts zero-valued rows for new offers, bound with the current time and the range
        // bounds, before the update below changes the aggregated values.
        String query = getQuery("insertNewOffersV2");
        if (_logger.isDebugEnabled()) {
            _logger.debug("Inserting zero values for new offers:" + query);
        }

        Connection connection = null;
        try {
            connection = getConnection();
            PreparedStatement preparedStatement = connection.prepareStatement(query);
            preparedStatement.setLong(1, System.currentTimeMillis());
            preparedStatement.setTimestamp(2, startTime);
            preparedStatement.setTimestamp(3, endTime);

            int insertCount = preparedStatement.executeUpdate();
            connection.commit();
            if (_logger.isDebugEnabled()) {
                _logger.debug("Inserted this many rows to UACI_OfferStatsAll: " + insertCount);
            }
            logPerformanceData("Inserting new entries into UACI_OfferStatsAll", start);
        } finally {
            DataSourceUtil.closeConnection(connection, true /* commitOrRollback */);
        }
        // Weights for the update. For example, a new-count rate of 0.2 keeps 0.8 of the historic
        // counts. A rate of exactly zero takes the no-aging path instead.
        double historicCountAgingRate = 1.0 - newCountAgingRate;
        if (newCountAgingRate != 0) {
        	start = System.currentTimeMillis();

            long recencyPeriodInMS = learningCacheManager.getLearningConfig().getRecencyWeightingPeriod() * 60L * 60L * 1000L;
            // Epoch milliseconds one recency period before now. For example, with a 24-hour period
            // this is the current time minus 86400000.
            long deltaTime = Math.abs(start - recencyPeriodInMS);

            query = getQuery("updateAggOfferWithRwaV2");
            if (_logger.isDebugEnabled()) {
                _logger.debug("Upgrading offerAll stats w/ rwa:" + query);
            }

            // Reuses the connection variable; the insert's connection was already closed in the
            // finally block above.
            try {
                connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(query);

                // Bindings follow the placeholder order of updateAggOfferWithRwaV2: the range
                // bounds recur as eight start/end pairs around the two rates and the recency
                // cutoff.
                preparedStatement.setTimestamp(1, startTime);
                preparedStatement.setTimestamp(2, endTime);
                preparedStatement.setDouble(3, historicCountAgingRate);
                preparedStatement.setDouble(4, newCountAgingRate);

                preparedStatement.setTimestamp(5, startTime);
                preparedStatement.setTimestamp(6, endTime);
                preparedStatement.setLong(7, deltaTime);

                preparedStatement.setTimestamp(8, startTime);
                preparedStatement.setTimestamp(9, endTime);
                preparedStatement.setTimestamp(10, startTime);
                preparedStatement.setTimestamp(11, endTime);
                preparedStatement.setDouble(12, historicCountAgingRate);
                preparedStatement.setDouble(13, newCountAgingRate);
                preparedStatement.setTimestamp(14, startTime);
                preparedStatement.setTimestamp(15, endTime);
                preparedStatement.setTimestamp(16, startTime);
                preparedStatement.setTimestamp(17, endTime);
                preparedStatement.setTimestamp(18, startTime);
                preparedStatement.setTimestamp(19, endTime);
                preparedStatement.setTimestamp(20, startTime);
                preparedStatement.setTimestamp(21, endTime);

                int updateCount = preparedStatement.executeUpdate();
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Updated this many rows to UACI_OfferStatsAll: " + updateCount);
                }
                logPerformanceData("Updating existing entries in UACI_OfferStatsAll", start);
            } finally {
                DataSourceUtil.closeConnection(connection, true /* commitOrRollback */);
            }
        } else {
            try {
                connection = getConnection();
                // The helper closes only its statement, so the connection is closed here.
                updateAggregateOfferTableWithoutAging(connection, dataRange);
            } finally {
                DataSourceUtil.closeConnection(connection, true /* commitOrRollback */);
            }
        }
    }

    /**
     * Updates the aggregate offer table with data coming from tx tables without count aging.
     */
    protected long updateAggregateOfferTableWithoutAging(Connection connection, DataRange range) throws SQLException {

        long start = System.currentTimeMillis();

        Timestamp startTime = range.getStartLogTime();
        Timestamp endTime = range.getEndLogTime();

        String query = getQuery("updateAggOfferNoRwa");
        if (_logger.isDebugEnabled()) {
            _logger.debug("updating offerAll without RWA:" + query);
        }

        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement(query);

            // Binds the range bounds as seven start/end pairs for updateAggOfferNoRwa and returns
            // the update count. It does not commit, and it leaves the caller's connection open.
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
            if (_logger.isDebugEnabled()) {
                _logger.debug("Updated this many rows into UACI_OfferStatsAll:" + updateCount + ":" + (System.currentTimeMillis() - start));
            }
            
            return updateCount;
        } finally {
            DataSourceUtil.closeStatement(preparedStatement);
        }
    }

    /**
     * Reads the first column of the first row returned by getAggrTime. With no row, it falls back
     * to one aggregation interval before currentTime when useLastAggrTimeIfEmpty is set, and
     * otherwise returns null. A row holding NULL also yields null.
     */
    private Timestamp getLastAggregationTime(Connection connection, Timestamp currentTime, boolean useLastAggrTimeIfEmpty) throws Exception {
        String query = getQuery("getAggrTime");

        Statement statement = connection.createStatement();
        if (_logger.isDebugEnabled()) {
            _logger.debug("Calling query:" + query);
        }
        ResultSet resultSet = statement.executeQuery(query);
        Timestamp lastAggregationTime = null;
        if (resultSet.next()) {
            lastAggregationTime = resultSet.getTimestamp(1);
        } else if (useLastAggrTimeIfEmpty) {
            long offset = learningCacheManager.getAggregationIntervalInMillis();
            lastAggregationTime = new Timestamp(currentTime.getTime() - offset);
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug("LastAggregationTime:" + lastAggregationTime);
        }

        return lastAggregationTime;
    }
    
    /**
     * Checks whether a aggregation is required or not
     * 
     * @param timeEnd The current timestamp
     * @param timeStart The timestamp of the last run
     * @return true if at least one aggregation interval has passed since the last run
     */
    public boolean checkIfAggregationRequired(Timestamp timeEnd, Timestamp timeStart) {

        boolean performAggregation;

        long aggregationIntervalInMillis = learningCacheManager.getAggregationIntervalInMillis();
        // For example, with a 15-minute interval, 900000 ms between the timestamps triggers
        // aggregation and 899999 ms does not.
        if ((timeEnd.getTime() - timeStart.getTime()) >= aggregationIntervalInMillis) {
            performAggregation = true;
        } else {
            performAggregation = false;
            _logger.debug("Aggregation is not required. It was recently performed");
        }
        return performAggregation;
    }
    
    public Timestamp getLastAggrTime(Timestamp currentTime) throws Exception {
        Connection conn = null;
        try {
            conn = getConnection();
            Timestamp lastAggrTime = getLastAggregationTime(conn, currentTime, false);
            // Passes false, so when no time is recorded the result is epoch 0, which
            // getNewCountAgingRate treats as an unknown start.
            return (lastAggrTime == null)? new Timestamp(0) : lastAggrTime;
        } finally {
            DataSourceUtil.closeConnection(conn, true /* commitOrRollback */);
        }
    }
    
    /**
     * Clamps the start before handing both times to computeAdjustedRecencyRate. For example, with
     * an end of 10000000 and a 900000 ms interval, a start of 0 becomes 9099999, and a start of
     * 10000000 becomes 9999999.
     */
    public double getNewCountAgingRate(Timestamp startTime, Timestamp currentTime) throws Exception {
        long endTS = currentTime.getTime();
        long startTS = startTime.getTime();
        //Without a known start time the count aging rate reflects one aggregation interval
        if (startTS <= 0) {
            startTS = endTS - learningCacheManager.getAggregationIntervalInMillis() - 1;
        } else if (startTS >= endTS) {
            //Keep the start time at least 1 ms earlier than the end time
            startTS = endTS - 1;
        }
        double agingRate = learningCacheManager.computeAdjustedRecencyRate(endTS, startTS);
        if (_logger.isDebugEnabled()) {
            _logger.debug("Aging rate " + agingRate + " for start time " + startTime + " and end time " + currentTime);
        }
        return agingRate;
    }
    
    /**
     * Inserts each new attribute value as its name, value string and type code from AttrValue, in
     * one batch and one commit. An empty map executes an empty batch.
     */
    private void persistNewAttributeValues(Map<String, Set<Object>> newValuesMap) throws Exception {
    	if (_logger.isDebugEnabled()) {
			_logger.debug("Persisting the following attribute values " + newValuesMap);
		}
    	
    	String sql = getQuery("updateAttrValueTable");
    	Connection conn = null;
        try {
            conn = getConnection();
            PreparedStatement stmt = conn.prepareStatement(sql);
            for (Map.Entry<String, Set<Object>> e : newValuesMap.entrySet()) {
            	String attrName = e.getKey();
            	for (Object valueObj : e.getValue()) {
            		AttrValue value = AttrValue.getStringFromObject(valueObj);
            		stmt.setString(1, attrName);
                    stmt.setString(2, value.getValue());
                    stmt.setInt(3, value.getType());
                    stmt.addBatch();
            	}
            }
            stmt.executeBatch();
            conn.commit();
        } finally {
            DataSourceUtil.closeConnection(conn, true /* commitOrRollback */);
        }
    }
    
    // This one returns the offers in the staging table that should be processed,
    // split into at most maxPartition partitions.
    private List<Partition> getOffersInStagingTables(int maxPartition, String aggregateTableName) throws Exception {
        // Check all staging records for offerId values
        String sql = getQuery("getOfferIds", new Pair<String, String>("%PREV_OFFER_STATS_TX_TBL%", aggregateTableName));
        Connection conn = null;
        try {
            conn = getConnection();
            PreparedStatement stmt = conn.prepareStatement(sql);
            List<Long> offerIDs = new ArrayList<Long>();
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
            	offerIDs.add(rs.getLong("OfferID"));
            }
            rs.close();
            // Sorting makes each partition a contiguous, ascending run of IDs, so the starting and
            // ending IDs that workers bind as a range do not overlap between partitions.
            Collections.sort(offerIDs);
            
            List<Partition> partitions;
            // Offers are grouped only when they outnumber the allowed partitions. Otherwise each
            // offer becomes its own partition, so the pool's core size may be smaller than the
            // configured thread count.
            if (maxPartition < offerIDs.size()) {
            	//Now that we have the number of distinct offers involved in staging
            	//We would use a rough dynamic re-partition so that each thread can 
            	//have a more or less close number of offers to work on
            	partitions = new ArrayList<Partition>(maxPartition);
            	int availOfferIds = offerIDs.size();
            	int availPartitions = maxPartition;
            	int startingIndex = 0;
            	while (true) {
            		// Each slice takes the remaining IDs divided by the remaining partitions, so
            		// slice sizes differ by at most one and never decrease. For example, 10 IDs
            		// into 4 partitions gives 10/4=2, 8/3=2, 6/2=3 and 3/1=3, so slices of 2, 2, 3
            		// and 3.
            		int partitionSize = availOfferIds / availPartitions;
            		availOfferIds -= partitionSize;
            		availPartitions--;
            		int endingIndex = startingIndex + partitionSize;
            		Partition partition = new Partition();
            		for (int idx = startingIndex; idx < endingIndex; idx++) {
            			long offerId = offerIDs.get(idx);
            			partition.add(offerId);
            		}
            		partitions.add(partition);
            		
            		// Since maxPartition is below the ID count, every slice is non-empty. The loop
            		// ends after exactly maxPartition slices, with the last slice taking all
            		// remaining IDs.
            		if (availOfferIds == 0 || availPartitions == 0) {
            			break;
            		}
            		startingIndex = endingIndex;
            	}
            } else {
            	//We have too few offers to be partitioned - each offer gets its own partition
            	partitions = new ArrayList<Partition>(offerIDs.size());
            	for (Long offerId : offerIDs) {
            		partitions.add(new Partition(offerId)); 
            	}
            }
            
            if (_logger.isTraceEnabled()) {
            	StringBuilder msg = new StringBuilder();
            	msg.append("Offer ID partitions\n");
            	for (Partition p : partitions) {
            		msg.append("\t").append(p).append("\n");
            	}
            	_logger.trace(msg.toString());
            }
            
            return partitions;
        } finally {
            DataSourceUtil.closeConnection(conn, true /* commitOrRollback */);
        }
    }
    
    /**
     * Loads every persisted summary row into a new entity grouped by offer and attribute. Each
     * stored value string is converted back to its typed object so it compares equal to values
     * converted from staging rows.
     */
    private LearningDataEntity retrieveCurrentOfferAttributeValues() throws Exception {
    	LearningDataEntity currentData = new LearningDataEntity();
    	
    	String sql = getQuery("readAttrV2");
    	Connection conn = null;
        try {
            conn = getConnection();
            PreparedStatement stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
            	long offerId = rs.getLong("OfferID");
            	String attributeName = rs.getString("AttributeName");
            	String valueStr = rs.getString("AttributeValue");
                int valueType = rs.getInt("AttributeType");
                Object attrValue = AttrValue.getObjectFromString(valueStr, valueType);
                AttributeValueEntity valueEntity = new AttributeValueEntity(
                		attrValue,
                		rs.getFloat("AcceptRWA"),
                		rs.getFloat("rejectRWA"),
                		rs.getLong("AcceptCount"),
                		rs.getLong("PresentCount"),
                		rs.getLong("StartTime"));
                
                currentData.addValueEntity(offerId, attributeName, valueEntity);
            }
            rs.close();
        } finally {
            DataSourceUtil.closeConnection(conn, true /* commitOrRollback */);
        }
        
        return currentData;
    }
    
    private DataRange getDataRangeForOfferAggregation(LockInformation aggregationLockInfo) throws Exception {
    	Connection conn = null;
        try {
            conn = getConnection();
            Timestamp tsEarliestLog = null;
            String sqlTxTime = getQuery("checkEarliestTxTime");
            PreparedStatement stmtTxTime = conn.prepareStatement(sqlTxTime);
            ResultSet rs = stmtTxTime.executeQuery();
            if (rs.next()) {
            	tsEarliestLog = new Timestamp(rs.getTimestamp("LogTime").getTime() - 1);
            }
            rs.close();
            
            // The SeqNum bounds are -1 because the offer-level steps use only the log times. The
            // range ends at the lock's current time.
            DataRange dataRange = (tsEarliestLog == null) ? null :
            	new DataRange(tsEarliestLog, aggregationLockInfo.getCurrentTime(), -1L, -1L);
            if (_logger.isDebugEnabled()) {
            	_logger.debug("The starting LogTime in OfferTxAll table is " + tsEarliestLog);
            }
            return dataRange;
        } finally {
            DataSourceUtil.closeConnection(conn, true /* commitOrRollback */);
        }
    }
    
    private DataRange getSeqNumRangeForAggregation(LockInformation aggregationLockInfo) throws Exception {
    	String aggregationWorkingTable = aggregationLockInfo.getAggregateTableName();
    	String sql = getQuery("getSeqNumRange", new Pair<String, String>("%PREV_OFFER_STATS_TX_TBL%", aggregationWorkingTable));
    	Connection conn = null;
        try {
            long minSeqNum = 0L;
            // Min 0 and max -1 form an empty range. A NULL MinSeqNum, as on an empty table, reads
            // as 0 through getLong and leaves max at -1.
            long maxSeqNum = (minSeqNum - 1);	// empty range if there is no SeqNum available
            conn = getConnection();
            PreparedStatement stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
            	minSeqNum = rs.getLong("MinSeqNum");
            	if (!rs.wasNull()) {
            		maxSeqNum = rs.getLong("MaxSeqNum");
            	}
            }
            rs.close();
            // Carries the lock's last-aggregation and current times as the log bounds for the
            // whole staged SeqNum span.
            DataRange dataRange =
            		new DataRange(aggregationLockInfo.getLastAggregationTime(), aggregationLockInfo.getCurrentTime(), minSeqNum, maxSeqNum);
            if (_logger.isDebugEnabled()) {
            	_logger.debug("The range of SeqNum in the target OfferStatsTx table " + aggregationWorkingTable + " is " + dataRange.toString());
            }
            
            return dataRange;
        } finally {
            DataSourceUtil.closeConnection(conn, true /* commitOrRollback */);
        }
    }
    
    /**
     * Picks the next SeqNum slice, starting one past the previous slice's end, and looks up its
     * log-time bounds. With time left, the slice is capped by the configured maxRecords limit,
     * where 0 or less means no limit. When auto-adjust is on and the lock has a measured volume
     * and duration, it is also capped by the records that rate could process in the remaining
     * time. With no time left, the whole remainder is returned uncapped.
     */
    private DataRange adjustSeqNumRangeForIteration(
            LockInformation lockInfo, DataRange aggregationDataRange, DataRange previousDataRange,
            long availableTimeForAggregation) throws Exception {
    	long minSeqNum;
		if (previousDataRange == null) {
			minSeqNum = aggregationDataRange.getStartSeqNum();
		} else {
			minSeqNum = previousDataRange.getEndSeqNum() + 1;
		}
		
		long maxSeqNum = aggregationDataRange.getEndSeqNum();
		if (availableTimeForAggregation > 0) {
    		long recordsToProcess = maxSeqNum - minSeqNum + 1;
    		if (recordsToProcess > 0) {
    			//Limit the number of records to process based on the runtime user configurations
    			long maxConfigredRecords = getProcessingLimit("maxRecords");
    			long maxIteractionRecords = (maxConfigredRecords <= 0) ? Long.MAX_VALUE : maxConfigredRecords;
    			LearningBean learningBean = ConfigurationManager.getInstance().getLearningBean();
    			int adjustPercentage = learningBean.getAutoAdjustPercentage();
    			long prevDuration = lockInfo.getAggregationDuration();
    			long prevVolume = lockInfo.getRecordsAggregated();
    			if (adjustPercentage > 0 && prevDuration > 0 && prevVolume > 0) {
					//Automatically adjust the number of records to process based on the historical record processing 
					//information so that it won't take longer time than the configured maximum
					float adjustRatio = ((float) adjustPercentage) / 100;
					// For example, 50% with 20000 records in 10000 ms and 60000 ms left gives 0.5
					// * 20000 / 10000 * 60000 = 60000 records.
					long maxRecordsCanProcess = 
							(long) ((adjustRatio * prevVolume / prevDuration) * availableTimeForAggregation);
    				if (maxIteractionRecords > maxRecordsCanProcess) {
    					maxIteractionRecords = maxRecordsCanProcess;
    				}
    			}
    			if (recordsToProcess > maxIteractionRecords) {
    				// For example, a slice starting at SeqNum 1 with a 60000 cap ends at 60000
    				// instead of at the table's maximum.
    				long adjustedMaxSeqNum = minSeqNum + maxIteractionRecords - 1;
    				if (_logger.isTraceEnabled()) {
    					_logger.trace("Due to the extra large volume of the staging data, will only process OfferStatsTx records whose SeqNum's are up to " + adjustedMaxSeqNum + " instead of " + maxSeqNum);
    				}
    				
    				maxSeqNum = adjustedMaxSeqNum;
    			}
    		}
    	}
        DataRange nextDataRange = new DataRange(null, null, minSeqNum, maxSeqNum);
        
        String sqlTS = getQuery("getLogTimeForSeqNum", new Pair<String, String>("%PREV_OFFER_STATS_TX_TBL%", lockInfo.getAggregateTableName()));
        Connection conn = null;
        try {
            conn = getConnection();
            PreparedStatement stmtTS = conn.prepareStatement(sqlTS);
            stmtTS.setLong(1, minSeqNum);
            stmtTS.setLong(2, maxSeqNum);
            ResultSet rsTS = stmtTS.executeQuery();
            // If no row comes back, the slice's log times stay null.
            if (rsTS.next()) {
            	nextDataRange.setStartLogTime(rsTS.getTimestamp("MinLogTime"));
            	nextDataRange.setEndLogTime(rsTS.getTimestamp("MaxLogTime"));
            }
            rsTS.close();
        } finally {
            DataSourceUtil.closeConnection(conn, true /* commitOrRollback */);
        }
    	if (_logger.isDebugEnabled()) {
    		_logger.debug("Will process OfferStatsTx records whose SeqNum's are within range " + nextDataRange.toString());
    	}
    	return nextDataRange;
    }
    
    /**
     * Map key made of one offer, attribute name and typed value. The value string is converted
     * with its type code, so the same value from different rows compares equal as an object. The
     * hash is computed once because every field is final.
     */
    private static class OfferAttributeValueUnit {
    	private final long offerId;
    	private final String attributeName;
    	private final Object attributeValue;
    	
    	private final int hash;
    	
    	public OfferAttributeValueUnit(long offerId, String attributeName, String attributeValueString, int attributeType) {
    		this.offerId = offerId;
    		this.attributeName = attributeName;
    		this.attributeValue = AttrValue.getObjectFromString(attributeValueString, attributeType);
    		this.hash = calculateHashCode();
    	}
    	
    	private int calculateHashCode() {
		    final int prime = 31;
		    int result = 1;
		    result = prime * result
		            + ((attributeName == null) ? 0 : attributeName.hashCode());
		    result = prime * result
		            + ((attributeValue == null) ? 0 : attributeValue.hashCode());
		    // Folds the 64-bit ID into 32 bits by XOR-ing its two halves. For IDs below 2^32 this
		    // is the ID itself.
		    result = prime * result + (int) (offerId ^ (offerId >>> 32));
		    return result;
		}
    	
		@Override
		public int hashCode() {
		    return hash;
		}

		/**
		 * Compares the same three fields that are hashed, so equal keys always share a hash code
		 * in the staging HashMap.
		 */
		@Override
		public boolean equals(Object obj) {
		    if (this == obj)
		        return true;
		    if (obj == null)
		        return false;
		    if (getClass() != obj.getClass())
		        return false;
		    OfferAttributeValueUnit other = (OfferAttributeValueUnit) obj;
		    if (attributeName == null) {
		        if (other.attributeName != null)
		            return false;
		    } else if (!attributeName.equals(other.attributeName))
		        return false;
		    if (attributeValue == null) {
		        if (other.attributeValue != null)
		            return false;
		    } else if (!attributeValue.equals(other.attributeValue))
		        return false;
		    if (offerId != other.offerId)
		        return false;
		    return true;
		}

		@Override
		public String toString() {
			return "OfferAttributeValueUnit [offerId=" + offerId
					+ ", attributeName=" + attributeName + ", attributeValue="
					+ attributeValue + "]";			
		}
		
    }
    
    /**
     * Counts for one staged key. recordCount is summed into the processed-record total,
     * presentCount ranks candidate values, and presentCount and acceptCount feed the summary
     * entity.
     */
    private static class OfferAttributeValueData {
    	private final int recordCount;
    	private final int presentCount;
    	private final int acceptCount;
    	
    	public OfferAttributeValueData(int recordCount, int presentCount, int acceptCount) {
    		this.recordCount = recordCount;
    		this.presentCount = presentCount;
    		this.acceptCount = acceptCount;
    	}

		@Override
		public String toString() {
			return "OfferAttributeValueData [recordCount=" + recordCount
					+ ", presentCount=" + presentCount + ", acceptCount="
					+ acceptCount + "]";			
		}
    	
    }
}
