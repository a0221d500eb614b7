/*
 * Writes a batch of event activity messages as rows of the event-activity table in one
 * transaction. persistData gets a connection with retries and disables auto-commit. It binds each
 * message's channel, time, date, event, category and occurrence count as one batched insert row,
 * executes the batch and commits. Any failure rolls the transaction back and is rethrown as
 * DataAccessException, while the statement and connection are closed in every case.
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
import com.pridaria.interact.services.eventactivity.IEventActivityData;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collection;

/**
 * 
 * Data access object for consuming event activity message data.
 */
public class EventActivityDAOJdbcImpl implements ILoggingDAO {
    /**
     * Named after the runtime class, so subclasses get their own logger.
     */
    protected InteractLogger logger = InteractLogger.getLogger(getClass());
    
    /**
     * Default constructor
     */
    public EventActivityDAOJdbcImpl() {        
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
            // Auto-commit is off so that all queued rows commit together below or are undone by
            // the rollback.
            conn.setAutoCommit(false);
            
            /** Schema 
            ### EventActivity ###
            ICID              
            ICName            
            TimeID       
            DateID
            EventID           
            EventName         
            CategoryID        
            CategoryName 
            Occurrences      
            */
            String sql = "INSERT INTO " + TableNameConstants.getEventActTableName() + " " +
                    "(ICID, ICName, TimeID, DateID, EventID, EventName, CategoryID, CategoryName, Occurrences) " +
                    "VALUES (?,?,?,?,?,?,?,?,?)";
            // One prepared statement serves every row; parameters are overwritten for each message
            // before addBatch.
            stmt = conn.prepareStatement(sql);
            
            for (IConsumableMessageData msgData : msgDataList) {
                // Elements must implement IEventActivityData; a wrong type aborts the whole batch
                // through the catch block.
                IEventActivityData data = (IEventActivityData)msgData;
                // The count is unboxed at parameter 9, so each message needs a non-null Long in
                // its extra data.
                Long occurrences = (Long)data.getExtraData();
                if (logger.isDebugEnabled()) {
                    logger.debug("Writing event activity to database: " + data + ", occurrences: " + occurrences);
                }
               
                stmt.setLong(1, data.getInteractChannelId());
                stmt.setString(2, data.getInteractChannelName());
                stmt.setLong(3, data.getTimeId());
                stmt.setLong(4, data.getDateId());
                stmt.setLong(5, data.getEventId());
                stmt.setString(6, data.getEventName());
                stmt.setLong(7, data.getCategoryId());
                stmt.setString(8, data.getCategoryName());
                stmt.setLong(9, occurrences);
                
                // Queues the row; the database is not touched until executeBatch below.
                stmt.addBatch();
            }
            
            QueryUtil.executeBatch(stmt, this.logger);
            conn.commit();
        } catch (Exception e) {
            // Any failure while preparing, binding or executing undoes every row of this batch,
            // and the cause's message is carried in the wrapped exception.
            DataSourceUtil.rollback(conn);
            throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[]{e.getLocalizedMessage()}, e);
        }
        finally {
            DataSourceUtil.closeStatement(stmt);
            DataSourceUtil.closeConnection(conn, true);
        }
    }
}
