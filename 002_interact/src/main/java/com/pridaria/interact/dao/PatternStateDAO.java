package com.pridaria.interact.dao;

import com.pridaria.interact.eventhandler.eventpatterns.state.PatternStatesForAudience;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.util.Map;
import java.util.Set;

/**
 * Data access object interface for pattern states
 *
 */
public interface PatternStateDAO {
    /**
     * Add a new record for the pattern state
     * @param dataSourceConfig data source to be used for adding new pattern state
     * @param audienceId audience id
     * @param patternStatesForAudience pattern states to be added
     * @return number of records added
     * @throws DataAccessException
     */
    int addPatternState(DataSourceConfig dataSourceConfig, IAudienceID audienceId, PatternStatesForAudience patternStatesForAudience)
            throws DataAccessException;

    /**
     * Load a pattern state
     * @param dataSourceConfig the data source to be used to retrieve the pattern state
     * @param audienceId audience id
     * @return pattern states of the audience
     * @throws DataAccessException
     */
    PatternStatesForAudience loadPatternState(DataSourceConfig dataSourceConfig, IAudienceID audienceId)
            throws DataAccessException;

    /**
     * Update a pattern state
     * @param dataSourceConfig data source config
     * @param audienceId audience id
     * @param patternStatesForAudience pattern states to be updated
     * @return number of records updated
     * @throws DataAccessException
     */
    int updatePatternState(DataSourceConfig dataSourceConfig, IAudienceID audienceId, PatternStatesForAudience patternStatesForAudience)
            throws DataAccessException;

    /**
     * Update multiple pattern states
     * @param dataSourceConfig data source config
     * @param patternStatesByAudience pattern states for multiple audiences
     * @return audience ids with pattern states updated
     * @throws DataAccessException
     */
    Set<IAudienceID> updatePatternStates(DataSourceConfig dataSourceConfig,
                                                  Map<IAudienceID, PatternStatesForAudience> patternStatesByAudience)
            throws DataAccessException;
}
