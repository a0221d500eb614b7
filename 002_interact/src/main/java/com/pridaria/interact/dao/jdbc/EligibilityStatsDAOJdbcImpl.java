/*
 * Writes a batch of eligibility statistic messages as rows of the eligibility-stats table in one
 * transaction. persistData opens a connection with retries and turns off auto-commit. It binds
 * each message's fields as one row of a single prepared insert batch, runs the batch and commits.
 * On any failure it rolls back and rethrows as DataAccessException, and it closes the statement
 * and connection on every path. initialize does nothing, so each call works only from the config
 * and messages it is given.
 */
package com.pridaria.interact.dao.jdbc;

import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.ILoggingDAO;
import com.pridaria.interact.dao.TableNameConstants;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.QueryUtil;
import com.pridaria.interact.services.IConsumableMessageData;
import com.pridaria.interact.services.eligibilitystats.IEligibilityStatsData;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collection;

/**
 * 
 * Data access object for consuming eligibility statistics message data.
 */
public class EligibilityStatsDAOJdbcImpl implements ILoggingDAO {
    /**
     * Built from getClass(), so a subclass logs under its own class name rather than this one.
     */
    protected InteractLogger logger = InteractLogger.getLogger(getClass());
    
    /**
     * Default constructor
     */
    public EligibilityStatsDAOJdbcImpl() {        
    }
    
    @Override
    public void initialize(DataSourceConfig dataSrcConfig) {        
    }  
    
    @Override
    public void persistData(DataSourceConfig dataSrcConfig, Collection<IConsumableMessageData> msgDataList) throws DataAccessException {
        PreparedStatement stmt = null;
        Connection conn = null;
        
        try {
            conn = DataSourceUtil.getConnectionWithRetries(dataSrcConfig);
            // With auto-commit off, the rows of the batch become visible together at the commit
            // below, or none of them do after the rollback in the catch block.
            conn.setAutoCommit(false);
            
            /** Schema 
            ### EligibilityStat ###
            ICID              
            ICName            
            OfferID           
            OfferName         
            TimeID            
            DateID            
            CellID            
            CellName          
            CellCode          
            IPID              
            IPName            
            EligibleOpps         
            CampaignID        
            */
            String sql = "INSERT INTO " + TableNameConstants.getEligStatTableName() + " " +
                    "(ICID, ICName, OfferID, OfferName, TimeID, DateID, CellID, CellName, CellCode, IPID, IPName, EligibleOpps, CampaignID) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // Prepared once and reused for every message; only the thirteen parameters are rebound
            // per row.
            stmt = conn.prepareStatement(sql);
            
            for (IConsumableMessageData msgData : msgDataList) {
                // Every element must be an IEligibilityStatsData; any other type throws
                // ClassCastException, which the catch below turns into a rollback and a
                // DataAccessException.
                IEligibilityStatsData data = (IEligibilityStatsData)msgData;
                // The occurrence count travels in the extra data as a Long and is unboxed by
                // setLong at parameter 12, so a missing count fails the whole batch.
                Long occurrences = (Long)data.getExtraData();
                if (logger.isDebugEnabled()) {
                    logger.debug("Writing eligibility stats to database: " + data + ", occurrences: " + occurrences);
                }
               
                stmt.setLong(1, data.getInteractiveChannelId());
                stmt.setString(2, data.getInteractiveChannelName());
                stmt.setLong(3, data.getOfferId());
                stmt.setString(4, data.getOfferName());
                stmt.setLong(5, data.getTimeId());
                stmt.setLong(6, data.getDateId());
                stmt.setLong(7, data.getCellId());
                stmt.setString(8, data.getCellName());               
                stmt.setString(9, data.getCellCode());
                stmt.setLong(10, data.getInteractionPointId());
                stmt.setString(11, data.getInteractionPointName());
                // The occurrence count fills the EligibleOpps column.
                stmt.setLong(12, occurrences);
                stmt.setLong(13, data.getCampaignId());
                
                // Rows only queue here; nothing reaches the database until executeBatch, and an
                // empty collection queues no rows.
                stmt.addBatch();
            }
            
            QueryUtil.executeBatch(stmt, this.logger);
            conn.commit();
        } catch (Exception e) {
            DataSourceUtil.rollback(conn);
            throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[]{e.getLocalizedMessage()}, e);
        }
        finally {
            DataSourceUtil.closeStatement(stmt);
            // Runs after both commit and rollback, so no connection stays open whatever the
            // outcome.
            DataSourceUtil.closeConnection(conn, true);
        }
    }
}
