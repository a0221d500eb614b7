/*
 * Keeps every pattern state of one audience in a concurrent map keyed by pattern id, along with
 * two timestamps: lastUpdateTime for in-memory changes and dbUpdateTime for the last load or save.
 * States enter through the loading constructor, getOrCreatePatternState or updatePatternState,
 * while the two merge methods fold counts arriving from other copies into the held states' deltas.
 * hasChanges reports whether anything needs saving, and postSave, run after a save, normalizes the
 * held states and lines the two timestamps up. The container's changed flag is separate from each
 * state's own flag; hasChanges copies a state's flag up into it.
 */
package com.pridaria.interact.eventhandler.eventpatterns.state;

import com.pridaria.interact.eventhandler.eventpatterns.IEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.IStatefulEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.InteractEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.PatternStateCompatibilityStatus;
import com.pridaria.interact.flowchart.testrun.EventPatternForTestRun;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.DateUtil;
import com.pridaria.interact.util.MiscellaneousUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PatternStatesForAudience implements Serializable {
    /**
     * Each mode except Clear maps to the two flags of PatternState.reset in reset(ResetMode);
     * Clear drops all states instead.
     */
    public enum ResetMode {
        ResetInitial, ResetDelta, ResetAll, Clear
    };

    private static final InteractLogger _logger = InteractLogger.getLogger(PatternStatesForAudience.class);

    private static final long serialVersionUID = 6638228071405421563L;

    /**
     * Only moves forward through setLastUpdateTime and copyFrom; reset and postSave assign it
     * directly.
     */
    private long lastUpdateTime;

    /**
     * Time of the data as loaded or as last saved; stays 0 after the no-argument constructor.
     */
    private long dbUpdateTime;

    private ConcurrentMap<Long, PatternState> stateMap;

    private boolean changed;

    public PatternStatesForAudience() {
        changed = false;
        lastUpdateTime = DateUtil.formatTimestamp(new Date());
        stateMap = new ConcurrentHashMap<Long, PatternState>();
    }

    /**
     * Used for loaded data: both timestamps start at the load time. The given map's entries are
     * copied into a new concurrent map, but the PatternState objects are the same instances.
     */
    public PatternStatesForAudience(long lastUpdateTime, Map<Long, PatternState> stateMap) {
        changed = false;
        dbUpdateTime = lastUpdateTime;
        this.lastUpdateTime = lastUpdateTime;
        if (stateMap != null)
            this.stateMap = new ConcurrentHashMap<Long, PatternState>(stateMap);
        else
            this.stateMap = new ConcurrentHashMap<Long, PatternState>();
    }

    /**
     * Takes over the other object's map itself, not a copy, so both objects then share the same
     * states. lastUpdateTime only moves forward, while changed and dbUpdateTime are taken as they
     * are.
     */
    public synchronized void copyFrom(PatternStatesForAudience other) {
        changed = other.changed;
        if (other.lastUpdateTime > lastUpdateTime) {
            lastUpdateTime = other.lastUpdateTime;
        }
        dbUpdateTime = other.dbUpdateTime;
        stateMap = other.stateMap;
    }

    /**
     * Not synchronized. Once any state reports changes, the container's flag latches to true and
     * stays so until postSave(true) clears it; the states' own flags are not cleared here.
     */
    public boolean hasChanges() {
        if (changed)
            return true;
        for (PatternState state : stateMap.values()) {
            if (state.hasChanges()) {
                changed = true;
                break;
            }
        }

        return changed;
    }

    /**
     * Each value is a clone, so changes the caller makes to the counters don't reach the held
     * states. The clones still share attribute maps with the originals.
     */
    public synchronized Map<Long, PatternState> getAllPatternStates() {
        Map<Long, PatternState> snapshot = new HashMap<Long, PatternState>(stateMap.size());
        for (Map.Entry<Long, PatternState> e : stateMap.entrySet()) {
            snapshot.put(e.getKey(), e.getValue().clone());
        }
        return snapshot;
    }

    /**
     * The TreeSet returns the ids in ascending order.
     */
    public synchronized Set<Long> getAllPatternStateIDs() {
        Set<Long> psIDs = new TreeSet<Long>();
        psIDs.addAll(stateMap.keySet());
        return psIDs;
    }

    public PatternState getPatternState(Long patternId) {
        return stateMap.get(patternId);
    }

    /**
     * A null id or state stores nothing but still advances the update time; the merge methods call
     * it with nulls for just that reason. setLastUpdateTime sets changed only if the new time is
     * strictly later.
     */
    public void updatePatternState(Long patternId, PatternState state) {
        if (patternId != null && state != null) {
            stateMap.put(patternId, state);
        }
        long changeTime = DateUtil.formatTimestamp(new Date());
        setLastUpdateTime(changeTime);
    }

    public synchronized void reset(ResetMode mode) {
        if (mode == ResetMode.Clear) {
            stateMap.clear();
        } else {
            for (PatternState ps : stateMap.values()) {
                // ResetDelta clears only the unsaved increments and keeps the persisted base
                // counts; ResetInitial and ResetAll clear both; only ResetAll also clears attributes.
                ps.reset((mode == ResetMode.ResetAll || mode == ResetMode.ResetInitial), (mode == ResetMode.ResetAll
                        || mode == ResetMode.ResetDelta));
            }
        }

        // changed is set even when Clear finds an empty map.
        changed = true;
        lastUpdateTime = DateUtil.formatTimestamp(new Date());
    }

    public long getLastUpdateTime() {
        // Takes the latest of the container's two times and every state's update time, so an
        // increment on a single state shows here without touching the container.
        long ts = Math.max(lastUpdateTime, dbUpdateTime);
        for (PatternState state : stateMap.values()) {
            ts = Math.max(ts, state.getLastUpdateTime());
        }
        return ts;
    }

    public synchronized void setLastUpdateTime(long lastUpdateTime) {
        if (lastUpdateTime > this.lastUpdateTime) {
            this.lastUpdateTime = lastUpdateTime;
            changed = true;
        }
    }

    public long getDBLastUpdateTime() {
        return dbUpdateTime;
    }

    /**
     * Returns the PatternState instance given in patternDef argument. If the given event pattern has incompatible state
     * (as returned by {@link IStatefulEventPattern#getStateCompatibilityStatus(PatternState)}, or if there was no prior
     * state for the pattern, this method will initialize a new PatternState instance for the event pattern and replace
     * the old incompatible/missing state (if this is not persisted instance of event pattern used in test run only).
     * New instance will always be compatible with the pattern definition.
     * 
     * @return a PatternState instance that is compatible with the pattern defined by patternDef. Method will return
     *         null if patternDef is null.
     */
    public PatternState getOrCreatePatternState(IStatefulEventPattern patternDef) {
        if (patternDef == null)
            return null;

        long patternId = patternDef.getId();
        PatternState state = stateMap.get(patternId);

        // Only INCOMPATIBLE triggers replacement; any other status keeps the stored state.
        boolean persistedStateStaleOrIncompatible = (state == null) ? false : (patternDef.getStateCompatibilityStatus(state) == PatternStateCompatibilityStatus.INCOMPATIBLE);

        if ((state == null) || persistedStateStaleOrIncompatible) {
            PatternState newState = new PatternState(patternDef);
            if (persistedStateStaleOrIncompatible && _logger.isDebugEnabled()) {
                _logger.debug(String.format(
                        "PMR 265565 - Replacing incompatible / out-of-date pattern state with new and latest state definition for pattern.\n" +
                        "    patternDefinition = %s\n" +
                        "      oldPatternState = %s\n" +
                        "      newPatternState = %s",
                        patternDef, state, newState));
            }

            // For a test-run pattern with no stored state, each call returns a fresh zeroed state,
            // so counts don't carry over between calls.
            state = newState;

            // Test-run patterns never store their state in the map
            if (!(patternDef instanceof EventPatternForTestRun)){
                // Only persisted patterns mark the container changed, since only they alter the
                // map.
                stateMap.put(patternId, state);
                changed = true;
            }
        }

        return state;
    }

    /**
     * Acts only when the container's own flag is set, so hasChanges() must run first if the
     * changes exist only on states. true normalizes the states and clears their flags and this
     * one; false only folds deltas into bases and keeps every flag, so the next save still sees
     * the work as pending.
     */
    public synchronized void postSave(boolean resetChangeFlag) {
        if (changed) {
            for (PatternState state : stateMap.values()) {
                if (resetChangeFlag) {
                    state.postSave();
                } else {
                    state.normalize();
                }
            }

            if (resetChangeFlag) {
                changed = false;
            }

            // Read before lastUpdateTime is overwritten, so it includes the states' times; both
            // timestamps end up equal.
            dbUpdateTime = getLastUpdateTime();
            lastUpdateTime = dbUpdateTime;
        }
    }

    public synchronized void normalize() {
        for (PatternState state : stateMap.values()) {
            state.normalize();
        }
    }

    public synchronized void touch() {
        changed = true;
    }

    /**
     * Folds states built elsewhere into this audience's states. A null pattern key ends the whole
     * call at once, skipping later entries and the timestamp update.
     */
    public synchronized void merge(Map<IEventPattern, PatternState> deltaStatesMap, boolean mergePersisted) {
        boolean merged = false;
        for (Map.Entry<IEventPattern, PatternState> e : deltaStatesMap.entrySet()) {
            PatternState state = e.getValue();
            IEventPattern patternDef = e.getKey();
            if (patternDef == null)
                return;

            // Only states the pattern reports as COMPATIBLE are merged, which is stricter than
            // getOrCreatePatternState, where only INCOMPATIBLE states are replaced. Other entries
            // are skipped.
            if ((state == null) || (!(patternDef instanceof IStatefulEventPattern)) ||
                    ((IStatefulEventPattern) patternDef).getStateCompatibilityStatus(state) != PatternStateCompatibilityStatus.COMPATIBLE) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("The definition of event pattern " + patternDef.getId() + " is incompatible");
                }
                continue;
            }

            PatternState baseState = getOrCreatePatternState((IStatefulEventPattern) patternDef);
            // The identity check keeps a state from being added to itself, which would double its
            // deltas.
            if (baseState != state) {
                // When the pattern's reset time has come, the held state is cleared first, so the
                // incoming counts start from zero rather than stacking on stale ones.
                if (patternDef instanceof InteractEventPattern && ((InteractEventPattern) patternDef).isTimeToResetState(baseState)) {
                    baseState.reset(true, true);
                }
                baseState.merge(state, mergePersisted);
                // merged is set even if the merge added nothing, so the update time still
                // advances.
                merged = true;
            }
        }

        if (merged) {
            updatePatternState(null, null);
        }
    }

    /**
     * Merges by id without consulting pattern definitions, so the counter length is the only sign
     * of an edited pattern. An id with no held state takes the incoming state object as it is.
     */
    public synchronized void mergeDirect(Map<Long, PatternState> deltaStatesMap) {
        boolean merged = false;
        for (Map.Entry<Long, PatternState> e : deltaStatesMap.entrySet()) {
            PatternState state = e.getValue();
            Long patternId = e.getKey();
            if (state == null) {
                continue;
            }
            PatternState baseState = stateMap.get(patternId);
            int newStateLength = (state != null && state.getCurrentEventCounters() != null)? state.getCurrentEventCounters().length : 0;
            int baseStateLength = (baseState != null && baseState.getCurrentEventCounters() != null)? baseState.getCurrentEventCounters().length : 0;
            
            // For example, a held state with 3 counters and an incoming one with 4 count as an
            // edited pattern, and the incoming state replaces the held one instead of being
            // merged.
            boolean patternHasBeenEdited = (baseStateLength != newStateLength); 

            if (baseState == null) {
                stateMap.put(patternId, state);
                merged = true;
                if (_logger.isDebugEnabled()) {
                    _logger.debug(String.format("PMR 265565 - Persisted PatternState information is blank. Using newly initialized data.\n" +
                            "              patternId = %d\n" +
                            "    baseState (from DB) = %s\n" +
                            "    state (not from DB) = %s",
                            patternId, baseState, state));
                }

            } else if (patternHasBeenEdited) {
                stateMap.put(patternId, state);
                merged = true;
                if (_logger.isDebugEnabled()) {
                    _logger.debug(String.format("PMR 265565 - Not merging old pattern state information from DB. " +
                    		"The event pattern definition has been edited so that event counters no longer align and must be ignored. " +
                    		"Persisted data for this pattern will be ignored and overwritten.\n" +
                            "              patternId = %d\n" +
                            "    baseState (from DB) = %s\n" +
                            "    state (not from DB) = %s",
                            patternId, baseState, state));
                }
                
            } else if (baseState != state) {
                // Only deltas are added (mergePersisted false), and merged follows the merge
                // result, unlike in merge above.
                if (baseState.merge(state, false)) {
                    merged = true;
                }
            }
        }

        if (merged) {
            updatePatternState(null, null);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only lastUpdateTime and the map feed the hash, so dbUpdateTime and changed don't affect
        // it.
        result = prime * result + (int) lastUpdateTime;
        result = prime * result + ((stateMap == null) ? 0 : stateMap.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PatternStatesForAudience other = (PatternStatesForAudience) obj;
        // dbUpdateTime and changed are ignored, consistent with hashCode.
        if (lastUpdateTime != other.lastUpdateTime)
            return false;
        if (stateMap == null) {
            if (other.stateMap != null)
                return false;
        } else if (!MiscellaneousUtils.areEqual(stateMap, other.stateMap))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "PatternStatesForAudience ["
                + "lastUpdateTime=" + lastUpdateTime
                + ", dbUpdateTime=" + dbUpdateTime
                + ", stateMap=" + stateMap
                + ", changed=" + changed + "]";
    }

}
