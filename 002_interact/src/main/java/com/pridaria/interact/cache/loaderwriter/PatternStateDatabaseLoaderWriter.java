/*
 * Loads and stores each audience's event pattern states in a database through a DAO and a
 * connection manager built by initialize(), which must run first because load and write both take
 * their connections from it. load reads an audience's states; when there are none, it inserts and
 * commits an empty row if the ID came from a profile or anonymous persistence is switched on.
 * write keeps only the changed states that may be persisted, groups them by audience level and
 * passes each group to writeForAudienceLevel. That method updates the group as a batch, checks
 * each row that did not update against the database copy, merges where needed, and makes up to
 * three attempts. The anonymous-persistence flag is read again from configuration on every load
 * miss and for every entry that write checks.
 */
package com.pridaria.interact.cache.loaderwriter;

import com.pridaria.interact.cache.CacheStatsBean;
import com.pridaria.interact.cache.ConfigurationLoader;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.dao.jdbc.PatternStateDAOBaseImpl;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternState;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternStatesForAudience;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringStatElementType;
import com.pridaria.interact.session.AudienceId;
import com.pridaria.interact.session.AudienceIdV2;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.util.dbaccess.DBConnectionConfiguration;
import com.pridaria.interact.util.dbaccess.DBConnectionManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of type IInteractCacheLoaderWriter to achieve the following functionality:
 * <ul>
 * <li>load
 *   <ul><li>load the pattern states from a database for missing audience IDs in the memory, or</li>
 *       <li>persist the audience ID in a database if missed in both the memory and the database</li>
 *   </ul>
 * </li>
 * <li>write
 *   <ul><li>update changed pattern states in a database per audience level and</li>
 *       <li>merge with the database version and retry where the update did not succeed</li>
 *   </ul>
 * </li>
 * </ul>
 */
public abstract class PatternStateDatabaseLoaderWriter implements IInteractCacheLoaderWriter<IAudienceID, PatternStatesForAudience> {

    private static InteractLogger _logger = InteractLogger.getLogger(PatternStateDatabaseLoaderWriter.class);

    /**
     * Created by initialize(); getConnection and the database-type lookup in writeForAudienceLevel
     * use it, so calling them before initialize() throws a NullPointerException.
     */
    private DBConnectionManager connMgr;
    /**
     * Cached copy of the anonymous-persistence setting; load and write overwrite it from
     * configuration before each use, so the value set in initialize() only holds until then.
     */
    private boolean persistAnonymousAudienceID;

    /**
     * Runs all SQL for this class; it stays null unless a subclass supplies it through the
     * constructor or setDAO.
     */
    private PatternStateDAOBaseImpl dao;

    protected PatternStateDatabaseLoaderWriter(){
    }

    protected final void setDAO(PatternStateDAOBaseImpl dao) {
        this.dao = dao;
    }

    protected PatternStateDatabaseLoaderWriter(final PatternStateDAOBaseImpl dao) {
        this.setDAO(dao);
    }

    /**
     * Reads the "PatternStateCache" connection settings and the anonymous-persistence flag from
     * the shared ConfigurationLoader and builds the connection manager from them.
     */
    protected void initialize() throws InteractDataAccessException {
        DBConnectionConfiguration dbConfig = ConfigurationLoader.getInstance().getDBConnectionConfig("PatternStateCache");
        persistAnonymousAudienceID = ConfigurationLoader.getInstance().doesPersistPatternStatesForAnonymousAudienceID();
        connMgr = new DBConnectionManager(dbConfig);
    }

    protected Connection getConnection() throws InteractDataAccessException{
        return connMgr.getConnection();
    }

    /**
     * Only these two concrete ID classes pass write's type check; any other IAudienceID
     * implementation is listed as the wrong type and never persisted.
     */
    private static boolean isAudienceId(Object obj) {
        return (obj instanceof AudienceId || obj instanceof AudienceIdV2);
    }

    /**
     * Any other type counts as not loaded from a profile, so it is persisted only when anonymous
     * persistence is enabled.
     */
    private static boolean isLoadedFromProfile(Object obj) {
        if (obj instanceof AudienceId) {
            return ((AudienceId) obj).isLoadedFromProfile();
        } else if (obj instanceof AudienceIdV2) {
            return ((AudienceIdV2) obj).isLoadedFromProfile();
        }

        return false;
    }

    @Override
    public PatternStatesForAudience load(IAudienceID key) {
        PatternStatesForAudience value = null;

        // A null key fails this test, so load returns null for it; every non-null key goes on to
        // the database.
        if (key instanceof IAudienceID) {
            Connection conn = null;
            long ts1 = System.currentTimeMillis();
            try {
                conn = getConnection();
                value = dao.loadPatternState(conn, key);
                if (value == null) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("No existing event pattern states for audience ID " + key);
                    }

                    // This empty state is what the caller gets whenever no row exists, whether or
                    // not it is persisted below.
                    value = new PatternStatesForAudience();
                    // refresh to make sure we have the latest configuration
                    persistAnonymousAudienceID = ConfigurationLoader.getInstance().doesPersistPatternStatesForAnonymousAudienceID();
                    // Without a profile-loaded ID or anonymous persistence, nothing is inserted
                    // and the empty state lives only in memory.
                    if (isLoadedFromProfile(key) || persistAnonymousAudienceID) {
                        if (_logger.isDebugEnabled()) {
                            _logger.debug("Persisting new event pattern states for audience ID " + key);
                        }
                        try {
                            // Autocommit is turned off so that the insert stays uncommitted until
                            // commit and rollback can undo it.
                            conn.setAutoCommit(false);
                            long ts2 = System.currentTimeMillis();
                            dao.addPatternState(conn, key, value);
                            // mark the new state as changed, then as saved since it was just written to the DB
                            value.touch();
                            value.postSave(true);

                            conn.commit();
                            CacheStatsBean.getInstance().logMetrics("addNewPatternStateToDB", MonitoringStatElementType.CounterAndExecTime,
                                    (System.currentTimeMillis() - ts2));
                        } catch (SQLException eAdd) {
                            // If the insert fails, it is rolled back and the row is read again:
                            // when another writer has created it in the meantime, that copy
                            // replaces the empty one; otherwise the SQLException reaches the outer
                            // catch, which logs it, and the empty unpersisted state is returned.
                            DataSourceUtil.rollback(conn);
                            // check if the pattern state has meanwhile been created elsewhere
                            PatternStatesForAudience newValue = dao.loadPatternState(conn, key);
                            if (newValue != null) {
                                value = newValue;
                            } else {
                                throw eAdd;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Also reached when getConnection itself fails, in which case conn is still null
                // when passed to rollback and closeConnection.
                DataSourceUtil.rollback(conn);
                _logger.error("Unable to load the event pattern state for audience " + key, e);
            } finally {
                DataSourceUtil.closeConnection(conn, false);
                CacheStatsBean.getInstance().logMetrics("getPatternStateFromDB", MonitoringStatElementType.CounterAndExecTime,
                        (System.currentTimeMillis() - ts1));
            }

            // value is null here only when the failure came before the empty state was created,
            // for example from getConnection or the first loadPatternState call.
            if (value == null) {
                // still return a new object even though loading failed
                value = new PatternStatesForAudience();
                _logger.info("Unable to get the event pattern states for audience " + key + " - use a new one that is NOT synchronized with the database");
            }
        }

        return value;
    }

    @Override
    public Set<IAudienceID> write(Map<IAudienceID, PatternStatesForAudience> keyValuePairs) {
        // A null map yields an empty immutable set rather than an exception.
        if (keyValuePairs == null) {
            return Collections.emptySet();
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("Persist " + keyValuePairs.size() +  " entries");
        }

        Map<String /*audience-level*/, Map<IAudienceID, PatternStatesForAudience>> statesMap = new HashMap<String, Map<IAudienceID, PatternStatesForAudience>>();
        List<IAudienceID> wrongType = new ArrayList<IAudienceID>();
        List<IAudienceID> noChange = new ArrayList<IAudienceID>();
        List<IAudienceID> notToPersist = new ArrayList<IAudienceID>();
        for (Map.Entry<IAudienceID, PatternStatesForAudience> e : keyValuePairs.entrySet()) {
            IAudienceID audienceId = e.getKey();
            PatternStatesForAudience state = e.getValue();
            // The instanceof test on the state also rejects null values, which then appear in the
            // wrong-type list.
            if (isAudienceId(audienceId) && state instanceof PatternStatesForAudience) {
                // refresh to make sure we have the latest configuration
                persistAnonymousAudienceID = ConfigurationLoader.getInstance().doesPersistPatternStatesForAnonymousAudienceID();
                if (isLoadedFromProfile(audienceId) || persistAnonymousAudienceID) {

                    String audienceLevel = audienceId.getAudienceLevel();
                    // Unchanged states are left out so that only dirty entries cost a database
                    // update.
                    if (state.hasChanges()) {
                        Map<IAudienceID, PatternStatesForAudience> map = statesMap.get(audienceLevel);
                        if (map == null) {
                            map = new HashMap<IAudienceID, PatternStatesForAudience>();
                            statesMap.put(audienceLevel, map);
                        }
                        // add the pattern states to the map which will be write to the DB as a batch per audience level
                        map.put(audienceId, state);
                    } else {
                        noChange.add(audienceId);
                    }

                } else {
                    notToPersist.add(audienceId);
                }
            } else {
                wrongType.add(audienceId);
            }
        }
        if (_logger.isDebugEnabled()) {
            if (!wrongType.isEmpty()) {
                _logger.debug("Not persisted due to wrong type: " +  wrongType);
            }
            if (!notToPersist.isEmpty()) {
                _logger.debug("Not persisted due to anonymous audience ID: " + notToPersist);
            }
            if (!noChange.isEmpty()) {
                _logger.debug("Not persisted due to no change: " + noChange);
            }
        }

        // try and save the state map by audience-level
        Set<IAudienceID> persistedAudienceIDs = new HashSet<IAudienceID>();
        // Each audience level is written in its own batch, so an error in one level returns no IDs
        // for that level but does not stop the other levels.
        for (Map.Entry<String, Map<IAudienceID, PatternStatesForAudience>> audienceLevelStates : statesMap.entrySet()) {
            Map<IAudienceID, PatternStatesForAudience> states = audienceLevelStates.getValue();
            persistedAudienceIDs.addAll(writeForAudienceLevel(audienceLevelStates.getKey(), states, 1));
        }

        return persistedAudienceIDs;
    }

    /**
     * Returns the IDs known to be in sync with the database after this trial and any later ones;
     * trial starts at 1 and rises by one on each retry.
     */
    private Set<IAudienceID> writeForAudienceLevel(String audienceLevel, Map<IAudienceID, PatternStatesForAudience> states, final int trial) {
        Set<IAudienceID> persistedAudienceIDs = null;
        Connection conn = null;
        try {
            conn = getConnection();
            // The DAO returns the IDs whose rows it updated; an exception here, including one from
            // commit, is logged and gives an empty set for the whole group with no retry.
            persistedAudienceIDs = dao.updatePatternStates(connMgr.getDBType(), conn, states);
            conn.commit();
        } catch (Exception eUpdate) {
              _logger.error("Error updating the event pattern states for audience IDs: " + states.keySet(), eUpdate);
            return Collections.emptySet();
        } finally {
            DataSourceUtil.closeConnection(conn, false);
        }

        Map<IAudienceID, PatternStatesForAudience> statesForRetry = new HashMap<IAudienceID, PatternStatesForAudience>();
        for (Map.Entry<IAudienceID, PatternStatesForAudience> audienceState : states.entrySet()) {
            IAudienceID audienceId = audienceState.getKey();
            PatternStatesForAudience s = audienceState.getValue();
            // An ID missing from the returned set is checked against the database row to tell a
            // lost update from one that landed but was not reported.
            boolean updated = persistedAudienceIDs.contains(audienceId);
            boolean needMerge = false;
            if (!updated) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Event pattern states not updated for audience " + audienceId);
                }
                PatternStatesForAudience dbState = null;
                try {
                    conn = getConnection();
                    dbState = dao.loadPatternState(conn, audienceId);
                } catch (Exception eMerge) {
                    _logger.error("Error happened while loading existing event pattern state from the database to merge with the in-memory version for audience ID: " + audienceId, eMerge);
                    // Stops the loop, so audiences after this one are neither retried nor added to
                    // the result.
                    break; // do not try and save the others
                } finally {
                    DataSourceUtil.closeConnection(conn, false);
                }

                Map<Long, PatternState> deltaStatesMap = new HashMap<Long, PatternState>();
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Current state loaded from database for audience " + audienceId + ": " + dbState);
                }
                // When no row exists, needMerge stays false and updated stays false, so the state
                // is touched and queued for retry.
                if (dbState != null) {
                    // Equal last-update times mean the earlier update did reach the database, so
                    // the ID counts as persisted.
                    if (dbState.getLastUpdateTime() == s.getLastUpdateTime()) {
                        updated = true; // the DB is in sync in memory
                        persistedAudienceIDs.add(audienceId);
                        if (_logger.isDebugEnabled()) {
                            _logger.debug("Pattern state was actually updated even though the return code shows the other way for audience " + audienceId);
                        }
                    }
                    else {
                        if (_logger.isDebugEnabled()) {
                            _logger.debug("In-memory Pattern state was updated at " + s.getDBLastUpdateTime() + " while the DB state was updated at " + dbState.getDBLastUpdateTime() + ", so a merge is needed for audience " + audienceId);
                        }
                        // Every in-memory state is used as the delta: mergeDirect applies it to
                        // the database copy, and copyFrom loads the merged result into the cached
                        // object, so the next trial writes the merged version.
                        Map<Long, PatternState> deltaStates = s.getAllPatternStates();
                        deltaStatesMap.putAll(deltaStates);
                        needMerge = true;
                    }
                }
                if (needMerge) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("Merge event pattern states with the ones from database for audience " + audienceId);
                    }
                    dbState.mergeDirect(deltaStatesMap);
                    s.copyFrom(dbState);
                }
                else if (!updated) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("Touch the event pattern states in memory for audience " + audienceId);
                    }
                    s.touch();
                }
            }
            if (updated) {
                // A clean save is recorded only for a first-trial success without a merge; after a
                // merge or retry the in-memory object holds changes not yet known to be written,
                // so postSave(false) is used.
                if (!needMerge && trial == 1) {
                    s.postSave(true); // we know for sure the state of the just persisted one to the DB
                }
                else {
                    s.postSave(false); // even though it is updated in the DB, now in memory we have it is touched without being written
                }
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Updated the event pattern states for audience " + audienceId);
                }
            } else {
                statesForRetry.put(audienceId, s);
            }
        }

        if (statesForRetry.size() > 0) {
            // Trials 1 and 2 recurse with the leftover states, while trial 3 only logs them, so
            // each group gets at most three attempts.
            if (trial >= 3) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Failed to write the following pattern states after trying 3 times:\n" + statesForRetry);
                }
                else {
                    _logger.info("Failed to write the pattern states for the following audience ID(s) after trying 3 times:\n" + statesForRetry.keySet());
                }
            }
            else {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Failed to write the following pattern states in the " + trial + "th trial. Will try again.\n" + statesForRetry);
                }
                // Retried IDs that succeed are added to the IDs already persisted in this trial.
                persistedAudienceIDs.addAll(writeForAudienceLevel(audienceLevel, statesForRetry, trial + 1));
            }
        }
        return persistedAudienceIDs;
    }

    /**
     * Both callout lifecycle methods do nothing; database setup happens only in the no-argument
     * initialize().
     */
    @Override
    public void initialize(final Map<String, String> map) throws CalloutException {
    }

    @Override
    public void shutdown(final Map<String, String> map) throws CalloutException {
    }

    /**
     * Always true, so callers always use load.
     */
    @Override
    public boolean doLoading() {
        return true;
    }

    /**
     * Always true, so callers always use write.
     */
    @Override
    public boolean doWriting() {
        return true;
    }


}
