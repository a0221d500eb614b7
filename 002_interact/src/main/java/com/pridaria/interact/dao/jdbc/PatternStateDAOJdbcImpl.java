/*
 * Stores and loads per-audience event pattern states through JDBC, using one shared instance
 * created when the class loads. Each public data method opens a connection with retries from the
 * given data source config and hands that connection to the base class for the SQL work. It then
 * commits, or rolls back on SQLException and rethrows as DataAccessException with the driver's
 * message, and always closes the connection. The base class gets the audience-level-to-table
 * mapping from getTableNames, which reads it from the configuration manager.
 */
package com.pridaria.interact.dao.jdbc;

import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.cache.loaderwriter.InteractDataAccessException;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.PatternStateDAO;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternStatesForAudience;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.util.dbaccess.DatabaseType;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * JDBC based implementation of {@link PatternStateDAO}. 
 * <p>This class implements pattern state DAO which manages the event pattern states in the database.</p>
 */
public class PatternStateDAOJdbcImpl extends PatternStateDAOBaseImpl implements PatternStateDAO {

	private static InteractLogger _logger  = InteractLogger.getLogger(PatternStateDAOJdbcImpl.class);
	
	/**
	 * Built eagerly and the constructor is private, so getInstance always returns this one object
	 * to every caller.
	 */
	private static PatternStateDAOJdbcImpl _instance = new PatternStateDAOJdbcImpl();
	
	public static PatternStateDAOJdbcImpl getInstance() {
		return _instance;
	}
	
	private PatternStateDAOJdbcImpl(){
	}
	
	@Override
	public PatternStatesForAudience loadPatternState(DataSourceConfig dataSrcConfig,
			IAudienceID audienceId) throws DataAccessException {
		// The connection is taken before the try block, so if acquiring it fails the
		// DataAccessException propagates with no rollback or close attempted.
		Connection connection = getConnection(dataSrcConfig);
        try {
            PatternStatesForAudience states = super.loadPatternState(connection, audienceId);
            // Commits even though this is a read, so the connection is closed with no transaction
            // left open.
            connection.commit();
            return states;
        } catch (SQLException e) {
            // Rolls back before wrapping so a partial failure leaves no uncommitted work on the
            // connection; the localized SQL message becomes the single error argument.
            DataSourceUtil.rollback(connection);

            throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[] { e.getLocalizedMessage() }, e); 
        } finally {
            DataSourceUtil.closeConnection(connection, true);
        }
	}
	
	@Override
	public int addPatternState(DataSourceConfig dataSrcConfig, IAudienceID audienceId,
			PatternStatesForAudience states) throws DataAccessException {
		Connection connection = getConnection(dataSrcConfig);
        try {
	        // Insert work and its row count come from the base class; this wrapper only adds the
	        // connection, commit and rollback handling.
	        int recordsInserted = super.addPatternState(connection, audienceId, states);
	        connection.commit();
	        return recordsInserted;
        } catch (SQLException e) {
            DataSourceUtil.rollback(connection);

            throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[] { e.getLocalizedMessage() }, e); 
        } finally {
            DataSourceUtil.closeConnection(connection, true);
        }		
	}
	
	@Override
	public Set<IAudienceID> updatePatternStates(DataSourceConfig dataSrcConfig, 
			Map<IAudienceID, PatternStatesForAudience> states) throws DataAccessException {
		Connection connection = getConnection(dataSrcConfig);
		try {
			// The base update needs the database type, resolved here from the config's type value,
			// presumably so it can choose vendor-specific SQL.
			DatabaseType dbType = DatabaseType.getDatabaseType(dataSrcConfig.getDbType());
			// Every audience in the map is written on one connection and committed together; if a
			// SQLException occurs, all of them are rolled back.
			Set<IAudienceID> updatedAudienceIDs = super.updatePatternStates(dbType, connection, states);
			connection.commit();
			return updatedAudienceIDs;
        } catch (SQLException e) {
            DataSourceUtil.rollback(connection);

            throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[] { e.getLocalizedMessage() }, e); 
        } finally {
            DataSourceUtil.closeConnection(connection, true);
        }
	}
	
	@Override
	public int updatePatternState(DataSourceConfig dataSrcConfig, IAudienceID audienceId,
			PatternStatesForAudience states) throws DataAccessException {
		// Wraps the single audience in a one-entry map so it goes through the batch path; for
		// example, if the batch reports that audience as updated, the set has size 1 and 1 is
		// returned.
		Map<IAudienceID, PatternStatesForAudience> map = new HashMap<IAudienceID, PatternStatesForAudience>(1);
		map.put(audienceId, states);
		Set<IAudienceID> updatedAudienceIDs = updatePatternStates(dataSrcConfig, map);		
		return updatedAudienceIDs.size();
	}

    private Connection getConnection(DataSourceConfig dataSrcConfig) throws DataAccessException {
    	return DataSourceUtil.getConnectionWithRetries(dataSrcConfig);
    }
	
	@Override
	protected InteractLogger getLogger() {
		return _logger;
	}

	@Override
	protected Map<String, String> getTableNames()
			throws InteractDataAccessException {
        try {
            Map<String,String> tableNames = new HashMap<String, String>();
            List<String> audienceLevels = ConfigurationManager.getInstance().getProfileBean().getAudienceLevels();

            for (String audienceLevel : audienceLevels) {
                ProfileForAudienceBean config = ConfigurationManager.getInstance().getProfileForAudienceBean(audienceLevel);
                if (config == null) {
                	_logger.error("Could not find configuration for audience level ('" + audienceLevel + "') when setting up database table meta data");
                	// This DataAccessException is caught by the catch-all below, so callers
                	// receive it only as the cause of an InteractDataAccessException.
                	throw new DataAccessException(InteractErrorCode.AUDIENCE_LEVEL_NOT_CONFIGURED, 
                			new Serializable[] {audienceLevel});
                }
                String tableName = config.getPatternStateTable();
                tableNames.put(audienceLevel, tableName);
            }
            return tableNames;
        }
        catch (Exception e) {
            throw new InteractDataAccessException("Error getting the names of event pattern states", e);
        }
	}
}
