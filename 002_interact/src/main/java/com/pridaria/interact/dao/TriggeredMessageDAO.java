package com.pridaria.interact.dao;

import com.pridaria.interact.eventhandler.triggeredmessage.beans.PersistedTriggeredMessage;
import com.pridaria.interact.exceptions.InteractException;

import java.util.List;

/**
 * Storage for triggered messages as they move from persisted to processed to deleted.
 */
public interface TriggeredMessageDAO {

    /**
     * Persists the given {@link PersistedTriggeredMessage}s in the respective DB.
     * 
     * @param dataSource The datasource to persist in.
     * @param triggeredMessages persisted triggered messages
     * 
     * @throws InteractException in case of any persistence error.
     */
    public void persist(DataSourceConfig dataSource, PersistedTriggeredMessage... triggeredMessages) throws InteractException;

    /**
     * 
     * @param dataSource the datasource to search.
     * 
     * @return list of {@link PersistedTriggeredMessage}s rows that can be considered for processing.
     * 
     * @throws InteractException in case of any retrieval error.
     */
    public List<PersistedTriggeredMessage> getTriggeredMessagesForProcessing(DataSourceConfig dataSource) throws InteractException;

    /**
     * 
     * @param dataSource the datasource to search.
     * 
     * @param triggeredMessages list of messages to change the status
     * 
     * @throws InteractException in case of any persistence error.
     */
    public void updateTriggeredMessagesStatus(final DataSourceConfig dataSource, final PersistedTriggeredMessage... triggeredMessages) throws InteractException;

    /**
     * 
     * @param dataSource the datasource to search.
     * @param triggeredMessages list of messages to delete
     * 
     * @throws InteractException in case of any persistence error.
     */
    public void deleteTriggeredMessages(final DataSourceConfig dataSource, final PersistedTriggeredMessage... triggeredMessages) throws InteractException;

}
