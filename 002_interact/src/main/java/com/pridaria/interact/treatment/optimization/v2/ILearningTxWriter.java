package com.pridaria.interact.treatment.optimization.v2;

/**
 * <code>ILearningTxWriter</code>
 * This is used for writing learning transactions. 
 * 
 */
public interface ILearningTxWriter {

    /**
     * Writes the learning data to the staging tables.
     * 
     * @throws Exception
     */
    void writeLearningDataToStagingTables()
        throws Exception;

    /**
     * Must be called at runtime
     */
    void initialize();

    /**
     * Must be called at shutdown
     */
    void shutdown();

}
