package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.treatment.optimization.v2.ILearningDataManager;
import com.pridaria.interact.util.InteractThread;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * This class manages the learning transaction writer thread and the aggregation thread.
 */
@Component
public class LearningDataManager implements ILearningDataManager {

    @Resource(name = "learningTxWriter")
    private InteractThread writer;

    @Resource(name = "aggregationWorker")
    private InteractThread aggregator;

    /**
     * Initialize class instance after instantiating.
     */
    @Override
    public void initialize() {

        // Initialize all the threads
        writer.initialize();
        // The writer is started before the aggregator.
        aggregator.initialize();
    }

    /**
     * The writer keeps running; only the aggregator is stopped and started again.
     */
    @Override
    public void reinitialize() {
        // shutdown: only the aggregator needs to shutdown
        aggregator.shutdown();

        // startup: only the aggregator needs to start up
        if (aggregator instanceof LearningAggregatorThread) {
            ((LearningAggregatorThread) aggregator).reinitialize();
        } else {
            aggregator.initialize();
        }
    }

    @Override
    public void shutdown() {
        // The writer is shut down only when some learning type is on, but the aggregator is always
        // shut down.
        if (isAnyTypeOfLearningEnabled()) {
            writer.shutdown();
        }
        aggregator.shutdown();
    }

    public LearningTxWriterThread getWriter() {
        return ((LearningTxWriterThread) writer);
    }

    public LearningAggregatorThread getAggregator() {
        return ((LearningAggregatorThread) aggregator);
    }

    /**
     * @return if learning type is enabled or not
     */
    protected static boolean isAnyTypeOfLearningEnabled() {
        String optType = ConfigurationManager.getInstance().getOfferServingBean().getOptimizationType();
        // Only the exact type NoLearning, matched without regard to case, turns learning off; null
        // or any other value counts as enabled.
        if ("NoLearning".equalsIgnoreCase(optType)) {
            return false;
        }
        return true;
    }

}
