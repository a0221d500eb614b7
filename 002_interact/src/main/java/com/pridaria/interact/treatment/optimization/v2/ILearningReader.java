package com.pridaria.interact.treatment.optimization.v2;

import com.unica.campaign.core.exceptions.checked.SystemException;

import java.sql.Connection;
import java.sql.Statement;

/**
 * This is used for reading learning data from the database and updating learning historical data in memory.
 *
 */
public interface ILearningReader
{

    /**
     * Updates the historical data with the learning data identified by the given key.
     * 
     * @param campaignBeingReadKey
     * @param historicalData
     * @throws SystemException
     */
    void updateLearningData( String campaignBeingReadKey, ILearningHistoricalData historicalData )
        throws SystemException;

    /**
     * Given a database connection and a statement to that connection, update the historical data with the data at that
     * database table.
     * 
     * @param jdbcConn
     * @param st
     * @param historicalData
     */
    void updateLearningData( Connection jdbcConn, Statement st, ILearningHistoricalData historicalData )
        throws SystemException;
    
}
