package com.pridaria.interact.treatment.optimization.v2;

import java.sql.Connection;

/**
 * 
 * <code>ILearningPredictivityUpdater</code>
 * This is used for updating predictivity.
 *
 */
public interface ILearningPredictivityUpdater {
    /**
     * Updates the predictivity.
     * 
     * @param learningDatabaseConnection
     * @param params
     * @throws Exception
     */
    void update( Connection learningDatabaseConnection, ILearningHistoricalData params )
        throws Exception;
}
