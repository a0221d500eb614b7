package com.pridaria.interact.dao;

import com.pridaria.interact.eventhandler.eventpatterns.EventPattern;
import com.pridaria.interact.exceptions.DataAccessException;

import java.util.List;

/**
 * Persistence layer for loading event pattern information.
 *
 */
public interface EventPatternDAO {

    /**
     * Return the information of instances of event patterns that should exist, taking into account any changed EventPatternDefinitions since the last check.
     *
     * @param dataSource Data source to be used to fetch event pattern information
     * @param lastCheckTime last check time for the session
     * @return A list of {@link EventPattern} entities fetched from the database
     */
    public List<EventPattern> getExistingEventPatternInformation(final DataSourceConfig dataSource, final long lastCheckTime);
    
    /**
     * Update the last check timestamp for the event pattern.
     * 
     * @param dataSource Data source to be used to fetch event pattern information
     * @param eventPattern the event pattern to update the timestamp for
     * @throws DataAccessException 
     */
    public void updateEventPatternLastUpdateTime(final DataSourceConfig dataSource, final EventPattern eventPattern) throws DataAccessException;
}
