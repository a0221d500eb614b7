package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.InteractThread;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * This thread periodically aggregates the learning offer stats,
 * sleeping for the configured aggregation interval between runs.
 */
@Component("aggregationWorker")
public class LearningAggregatorThread extends InteractThread {

    private final InteractLogger logger = InteractLogger.getLogger(LearningAggregatorThread.class);

    /**
     * Read once when the class loads; when true, every pass asks the aggregator to aggregate
     * regardless of the configured interval.
     */
    private static final boolean forceAggregation = Boolean.getBoolean("com.pridaria.interact.learning.ignoreInterval");

    private volatile boolean activeLocal = true;
    private volatile boolean enableLearningLocal = false;

    private AbstractLearningAggregator aggregator;

    /*
     * Learning cache manager instance
     */
    @Resource
    private LearningCacheManager learningCacheManager;

    public LearningAggregatorThread() {
    }

    @Override
    public void initialize() {
        aggregator.initialize();
        // In junit mode the aggregator is initialized but the thread is never started, so the
        // aggregation runs only when a caller invokes it directly.
        boolean junitMode = Boolean.getBoolean("com.pridaria.interact.learning.junit");
        if (!junitMode) {
            start();
        }
    }

    /**
     * This method can be used to start or restart the thread that aggregates learning information
     * according to the frequency that was specified in the configuration.
     */
    public void reinitialize() {
        aggregator.initialize();
        boolean junitMode = Boolean.getBoolean("com.pridaria.interact.learning.junit");
        if (!junitMode) {
            boolean isAlive = isAlive();
            try {
                // A Thread cannot be started twice; start on a finished thread throws
                // IllegalThreadStateException, which is swallowed here so reinitialize still
                // resets the flags.
                if (!isAlive || isInterrupted()) {
                    start();
                }
            } catch (Throwable t) { // its OK to do nothing
            }

            // Set even when the thread was already running, which switches a loop that was
            // skipping aggregation back on.
            activeLocal = true;
            enableLearningLocal = true;

        }
    }

    /*
     * Shut down the learning aggregation thread.
     */
    @Override
    public void shutdown() {
        aggregator.shutdown();
        // The interrupt wakes the loop from its sleep, and the catch there clears activeLocal; the
        // flags are also cleared here in case the interrupt lands while aggregation is running.
        interrupt();
        activeLocal = false;
        enableLearningLocal = false;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("LearningAggregatorThread");

        while (isActive()) {
            long start = System.currentTimeMillis();
            // Either flag keeps aggregation running; when both are false the loop keeps going but
            // only logs until isActive() ends it.
            if (activeLocal || enableLearningLocal) {
                try {
                    logger.debug("Starting learning aggregation of offer stats");
                    // The nulls are passed to the aggregator before every pass.
                    aggregator.setTimesAndRate(null, null, null);

                    aggregator.aggregateLearningStats(forceAggregation);
                    logger.debug("Completed learning aggregation");


                } catch (Throwable ex) {
                    logger.error("Error occured during aggregation or reading of offer stats", ex);
                }
            } else {
                logger.debug("Disable learning aggregation of offer stats");
            }

            long end = System.currentTimeMillis();

            //sleepTime is time configured minus time spent in the execution of the current run
            long configuredSleepTimeInMillis = learningCacheManager.getAggregationIntervalInMillis();
            //If we spent more time in aggregating than the configured sleep time, don't sleep.
            long sleepTimeInMillis = Math.max(0, configuredSleepTimeInMillis - end + start);

            if (logger.isDebugEnabled()) {
                logger.debug("Sleeping for " + sleepTimeInMillis + " milliseconds before writing offer stats");
            }

            if (sleepTimeInMillis > 0) {
                try {
                    Thread.sleep(sleepTimeInMillis);
                } catch (InterruptedException ex) {
                    logger.info("LearningAggregatorThread thread interrupted");
                    //the thread was interrupted, stop aggregating
                    activeLocal = false;
                }
            }
        }
    }

    public AbstractLearningAggregator getAggregator() {
        return   aggregator;
    }

    public void setAggregator(final AbstractLearningAggregator aggregator) {
        this.aggregator = aggregator;
    }

}
