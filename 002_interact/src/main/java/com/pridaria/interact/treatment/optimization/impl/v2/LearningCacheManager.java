/*
 * Holds the active learning configuration and derives the numbers the learning code needs from it:
 * z-scores for confidence levels, timer intervals in milliseconds, a per-aggregation recency rate
 * and the tie-break mode. initialize must run before the methods that read the config, since it
 * refreshes the query registry, stores the config, then derives the tie-break mode from that same
 * config; reinitialize repeats these steps for a new config. getQuery resolves each query against
 * the schema name of the active config.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.ILearningConfig;
import com.pridaria.interact.util.dbaccess.Query;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class LearningCacheManager {

    /** Logger */
    private final InteractLogger logger = InteractLogger.getLogger(LearningCacheManager.class);

    /** The default confidence level */
    private static final int DEFAULT_TARGET_CONFIDENCE_LEVEL = 95;
    /**
     * Being a long, it makes minute-to-millisecond products use long arithmetic; 5 minutes gives
     * 300000 ms.
     */
    protected static final long MILLIS_PER_MIN = (long) 60 * 1000;
    /**
     * Fallback used by both interval getters when reading the configured minutes throws.
     */
    protected static final int DEFAULT_SLEEP_TIME_IN_MINS = 5;
    protected static final long MINS_PER_HOUR = 60;
    protected static final String UACI_OFFER_STATS_LCK = "UACI_OfferStatsLck";
    // 2 = random tie break, 1 = newer offer wins
    private int offerTieBreakMethod = 2;

    /** Map confidence level to Z-score */
    private static Map<Integer, Double> confidenceLevelToZMap = new HashMap<Integer, Double>();
    static {
        confidenceLevelToZMap.put(0, Double.NaN);
        confidenceLevelToZMap.put(5, -1.645);
        confidenceLevelToZMap.put(10, -1.282);
        confidenceLevelToZMap.put(15, -1.036);
        confidenceLevelToZMap.put(20, -0.8416);
        confidenceLevelToZMap.put(25, -0.6745);
        confidenceLevelToZMap.put(30, -0.5244);
        confidenceLevelToZMap.put(35, -0.3853);
        confidenceLevelToZMap.put(40, -0.2533);
        confidenceLevelToZMap.put(45, -0.1257);
        confidenceLevelToZMap.put(50, 0.0);
        confidenceLevelToZMap.put(55, 0.1257);
        confidenceLevelToZMap.put(60, 0.2533);
        confidenceLevelToZMap.put(65, 0.3853);
        confidenceLevelToZMap.put(70, 0.5244);
        confidenceLevelToZMap.put(75, 0.6745);
        confidenceLevelToZMap.put(80, 0.8416);
        confidenceLevelToZMap.put(85, 1.036);
        confidenceLevelToZMap.put(90, 1.282);
        confidenceLevelToZMap.put(95, 1.645);
        confidenceLevelToZMap.put(99, 2.326);
    }

    /** The learning registry */
    @Resource
    private LearningQueryManager learningQueryManager;
    /**
     * volatile because setLearningConfig can replace it while other threads read it; it is null
     * until initialize or setLearningConfig runs.
     */
    private volatile ILearningConfig learningConfig;

    public LearningCacheManager() {

    }

    public LearningQueryManager getLearningQueryManager() {
        return learningQueryManager;
    }

    public void reinitialize(ILearningConfig learningConfig) {
        initialize(learningConfig);
    }

    public void initialize(ILearningConfig learningConfig) {
        getLearningQueryManager().updateRegistry();
        setLearningConfig(learningConfig);
        // Derived from the config passed in, after it is stored, so the mode matches the config
        // just stored.
        offerTieBreakMethod = getOfferScoreTieBreakerMethod(learningConfig);
    }

    public void shutdown() {

    }

    public Query getQuery(String queryKey) {
        return getLearningQueryManager().getQuery(learningConfig.getSchemaName(), queryKey);
    }

    /**
     * Looks up the z-score for an exact confidence level in the table; e.g. 95 yields 1.645 and 0
     * yields NaN. A null level, or any level not in the table such as 97, logs a warning and falls
     * back to level 95, giving 1.645.
     */
    public double calculateZ(Integer confidenceLevelInt) {
        /* NOTE: These are rounded off to 4 decimal places */
        double z = 2.326; // Default to 99
        Double zObj = null;

        if (confidenceLevelInt != null) {
            zObj = confidenceLevelToZMap.get(confidenceLevelInt);
        }

        if (zObj != null) {
            z = zObj;
        } else {
            logger.warn("Unknown Confidence Level specified: " + confidenceLevelInt
                    + "; should be one of 0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 99. Defaulting to "
                    + DEFAULT_TARGET_CONFIDENCE_LEVEL);
            z = confidenceLevelToZMap.get(DEFAULT_TARGET_CONFIDENCE_LEVEL);
        }

        return z;
    }

    public double calculateZ() {

        // Reads the level from the active config, so initialize or setLearningConfig must have run
        // first.
        Integer confidenceLevelInt = learningConfig.getConfidenceLevel();
        return calculateZ(confidenceLevelInt);
    }

    public String getDataSourceName() {
        return learningConfig.getDataSourceName();
    }

    public String getDataSourceType() {
        return learningConfig.getDataSourceType();
    }

    /**
     * Converts the configured raw-stats write interval from minutes to milliseconds, e.g. 2
     * minutes gives 120000. If the getter throws, including a NullPointerException raised inside
     * the try when no config is set yet, the 5-minute default gives 300000.
     */
    public long getTxIntervalInMillis() {

        int sleepTimeInMins = 0;
        try {
            sleepTimeInMins = learningConfig.getInsertRawStatsIntervalInMinutes();
        } catch (Exception ex) {
            logger.error("Error occurred while getting sleep time for offer stats write", ex);
            sleepTimeInMins = DEFAULT_SLEEP_TIME_IN_MINS;
        }

        long sleepTimeInMillis = (long) sleepTimeInMins * MILLIS_PER_MIN;

        return sleepTimeInMillis;
    }

    /**
     * Same conversion for the aggregation interval, with the same 5-minute fallback when the
     * getter throws.
     */
    public long getAggregationIntervalInMillis() {

        int aggregateIntervalInMins = 0;
        try {
            aggregateIntervalInMins = learningConfig.getAggregateStatsIntervalInMinutes();
        } catch (Exception ex) {
            logger.error("Error occurred while getting aggregation time for offer stats aggregation", ex);
            aggregateIntervalInMins = DEFAULT_SLEEP_TIME_IN_MINS;
        }
        long aggregateIntervalInMillis = (long) aggregateIntervalInMins * MILLIS_PER_MIN;

        return aggregateIntervalInMillis;
    }

    /**
     * Spreads the configured recency factor, meant for a whole recency period, over one
     * aggregation step, so that applying the step rate n times compounds to the factor: rate = 1 -
     * (1 - factor)^(1/n), where n = period minutes / elapsed minutes. Example: factor 0.5, period
     * 24 hours (1440 minutes) and elapsed 300000 ms (5 minutes) give n = 288 and a rate of about
     * 0.0024.
     */
    public double computeAdjustedRecencyRate(long endTime, long startTime) {

        double recencyFactor = learningConfig.getRecencyWeightingFactor();
        long recencyPeriodInMins = learningConfig.getRecencyWeightingPeriod() * MINS_PER_HOUR;

        // The long millisecond difference is turned into a double before dividing by
        // MILLIS_PER_MIN, so fractional minutes are kept.
        double timeSinceLastAggregationInMins = (endTime - startTime) * 1.0;
        timeSinceLastAggregationInMins = timeSinceLastAggregationInMins / MILLIS_PER_MIN;

        // makes sure that this is always fractional number
        double numAggregationsPerRecencyPeriod = recencyPeriodInMins / timeSinceLastAggregationInMins;

        double adjustedAgingRate = 0;
        // n is zero when the configured period is zero, and the rate then stays 0. When endTime
        // equals startTime, n is infinite, 1/n is 0 and the rate also comes out 0.
        if (numAggregationsPerRecencyPeriod != 0) {
            adjustedAgingRate = 1.0 - Math.pow((1.0 - recencyFactor), (1.0 / numAggregationsPerRecencyPeriod));
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Configured recency period = " + recencyPeriodInMins + " mins, Configured recency rate = "
                    + recencyFactor + ", Time since last aggregation = " + timeSinceLastAggregationInMins
                    + " mins, Adjusted recency rate=" + adjustedAgingRate);
        }

        return adjustedAgingRate;
    }

    public ILearningConfig getLearningConfig() {
        return learningConfig;
    }

    public void setLearningConfig(ILearningConfig learningConfig) {
        this.learningConfig = learningConfig;
    }

    /**
     * Maps the configured name to the code stored in offerTieBreakMethod: "Random" gives 2, "Newer
     * Offer" gives 1, and any other text or null gives 2. Calling equals on the literal keeps a
     * null name from throwing.
     */
    protected int getOfferScoreTieBreakerMethod(ILearningConfig config) {
        String method = config.getOfferTieBreakMethod();

        if ("Random".equals(method)) {
            return 2;
        } else if ("Newer Offer".equals(method)) {
            return 1;
        }

        return 2;
    }

    public int getOfferTieBreakMethod() {
        return offerTieBreakMethod;
    }

}
