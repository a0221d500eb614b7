/*
 * Holds the mutable counters, status and attributes of one stateful event pattern. Each subscribed
 * event has a slot in two parallel short arrays: a base count that matches what was last
 * persisted, and a delta of increments since then. The current count is their sum.
 * incrementEventCount and merge write only to the deltas, normalize folds the deltas into the
 * base, and postSave does that and also clears the changed flag, so postSave belongs after a
 * successful save. Mutators synchronize on the instance, and those that alter current counts,
 * status or attributes set changed, which callers read through hasChanges.
 */
package com.pridaria.interact.eventhandler.eventpatterns.state;

import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.eventhandler.eventpatterns.IStatefulEventPattern;
import com.pridaria.interact.util.DateUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;

public class PatternState implements Serializable, Cloneable {
    private static final long serialVersionUID = -4779336355979992751L;

    private EventPatternStatus status;

    /**
     * -1 marks a time not yet set; the pattern-definition constructor leaves lastResetTime and
     * activationTime at -1.
     */
    private long lastUpdateTime = -1L;

    private long lastResetTime = -1L;

    /**
     * activate() sets this to System.currentTimeMillis(), and deactivate, toBeEffective and reset
     * set it back to -1. The formatters print values of zero or below as the raw number.
     */
    private long activationTime = -1L;

    /**
     * Base counts as of the last save or load; normalize adds the deltas into it.
     */
    private short[] initialEventCounters;

    /**
     * Increments made since the base was set; always the same length as the base array.
     */
    private short[] eventCounterDeltas;

    /**
     * Set by status, count and attribute changes; among the methods, only postSave clears it.
     */
    private boolean changed;

    /**
     * Created lazily by addAttribute, so it may be null; reset can set it back to null.
     */
    private Map<String, Object> attrArray;

    /**
     * Fixed length of both counter arrays; reset and clone keep it, so a state never changes its
     * number of slots.
     */
    private final int numberOfEvents;

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public synchronized void setLastResetTime(long lastResetTime) {
        this.lastResetTime = lastResetTime;
    }

    public long getLastResetTime() {
        return lastResetTime;
    }

    /**
     * Copies the given base counts into fresh arrays and starts every delta at zero; a null array
     * yields zero slots. The attribute map is kept by reference, not copied.
     */
    public PatternState(EventPatternStatus status, long lastUpdateTime, long lastResetTime, long activationTime,
            short[] initialEventCounters, Map<String, Object> attrArray) {
        changed = false;
        this.status = status;
        this.lastUpdateTime = lastUpdateTime;
        this.lastResetTime = lastResetTime;
        this.activationTime = activationTime;

        numberOfEvents = initialEventCounters == null ? 0 : initialEventCounters.length;
        this.initialEventCounters = new short[numberOfEvents];
        this.eventCounterDeltas = new short[numberOfEvents];
        for (int idx = 0; idx < numberOfEvents; ++idx) {
            this.initialEventCounters[idx] = initialEventCounters[idx];
            eventCounterDeltas[idx] = 0;
        }

        this.attrArray = attrArray;
    }

    /**
     * Builds an empty state sized to the pattern's subscribed event ids: all counts are zero,
     * status is null, the reset and activation times are -1, there are no attributes, and changed
     * is false.
     */
    public PatternState(IStatefulEventPattern patternDef) {
        numberOfEvents = patternDef.getSubscribedEventIds().length;
        initialEventCounters = new short[numberOfEvents];
        eventCounterDeltas = new short[numberOfEvents];
        for (int idx = 0; idx < numberOfEvents; ++idx) {
            initialEventCounters[idx] = 0;
            eventCounterDeltas[idx] = 0;
        }
        lastUpdateTime = DateUtil.getFormattedCurrentTimstamp();
    }

    /**
     * An index outside 0..numberOfEvents-1 is ignored without error. The range check can sit
     * outside the lock because numberOfEvents is final. A delta at 32767 wraps to -32768 on the
     * next increment.
     */
    public void incrementEventCount(int eventIndex) {
        if (eventIndex < 0 || eventIndex >= numberOfEvents)
            return;
        synchronized (this) {
            eventCounterDeltas[eventIndex]++;

            lastUpdateTime = DateUtil.getFormattedCurrentTimstamp();
            changed = true;
        }
    }

    public long getActivationTime() {
        return activationTime;
    }

    /**
     * The activation time is recorded only on a real transition into CONDITION_MET, so repeated
     * calls keep the first time.
     */
    public synchronized void activate() {
        if (changeStatus(EventPatternStatus.CONDITION_MET)) {
            activationTime = System.currentTimeMillis();
        }
    }

    public synchronized void deactivate() {
        if (changeStatus(EventPatternStatus.CONDITION_NOT_MET)) {
            activationTime = -1;
        }
    }

    /**
     * The unsaved increments always restart at zero; the persisted base counts restart at zero
     * only with resetInitial, so resetDelta alone keeps them. Attributes are cleared only when both
     * flags are true and there is at least one event.
     */
    public synchronized void reset(boolean resetInitial, boolean resetDelta) {
        // Status is set directly rather than through changeStatus, so changed is set below even
        // when nothing differed.
        status = EventPatternStatus.CONDITION_NOT_MET;
        activationTime = -1;

        if (resetInitial)
            initialEventCounters = new short[numberOfEvents];
        eventCounterDeltas = new short[numberOfEvents];
        for (int idx = 0; idx < numberOfEvents; ++idx) {
            if (resetInitial) {
                initialEventCounters[idx] = 0;
            }
            if (resetDelta) {
                eventCounterDeltas[idx] = 0;
                if (resetInitial) {
                    attrArray = null;
                }
            }
        }
        lastUpdateTime = DateUtil.getFormattedCurrentTimstamp();
        changed = true;
    }

    public synchronized void expire() {
        changeStatus(EventPatternStatus.EXPIRED);
    }

    /**
     * FUTURE clears activationTime the way deactivate does, while expire and disable leave it
     * untouched.
     */
    public synchronized void toBeEffective() {
        if (changeStatus(EventPatternStatus.FUTURE)) {
            activationTime = -1;
        }
    }

    public synchronized void disable() {
        changeStatus(EventPatternStatus.DISABLED);
    }

    /**
     * Sets the new status and marks the state as changed.
     * 
     * @return true if the status was different from the new one
     */
    private boolean changeStatus(EventPatternStatus newStatus) {
        // The comparison is by identity, which is exact for enum constants. A null status, as left
        // by the pattern-definition constructor, differs from every target.
        if (status != newStatus) {
            status = newStatus;
            changed = true;
            return true;
        }
        return false;
    }

    /**
     * Returns a new array on each call, so callers can't alter the state through it. Each slot is
     * base plus delta cast to short: base 5 and delta 3 give 8, and a sum beyond 32767 wraps
     * negative.
     */
    public synchronized short[] getCurrentEventCounters() {
        short[] counters = new short[numberOfEvents];
        for (int idx = 0; idx < numberOfEvents; ++idx) {
            counters[idx] = (short) (initialEventCounters[idx] + eventCounterDeltas[idx]);
        }
        return counters;
    }

    /**
     * Adds the other state's deltas, plus its base counts when mergePersisted is true, into this
     * state's deltas. This state's base is left untouched, so the added amount is saved as new
     * work. For example, with other base 5 and delta 2, mergePersisted adds 7, otherwise 2. The
     * loop runs over this state's slot count, so the other state needs at least as many slots.
     * Returns true and stamps the update time only if some slot received a nonzero amount.
     */
    public boolean merge(PatternState otherState, boolean mergePersisted) {
        if (otherState == null) {
            return false;
        }

        boolean mergeHappened = false;
        synchronized (this) {
            for (int idx = 0; idx < numberOfEvents; ++idx) {
                short delta = otherState.eventCounterDeltas[idx];
                if (mergePersisted) {
                    delta += otherState.initialEventCounters[idx];
                }
                if (delta != 0) {
                    eventCounterDeltas[idx] += delta;
                    mergeHappened = true;
                }
            }
            if (mergeHappened) {
                changed = true;
                lastUpdateTime = DateUtil.getFormattedCurrentTimstamp();
            }
        }

        return mergeHappened;
    }

    /**
     * Moves each delta into the base and zeroes it, so base 5 with delta 3 becomes base 8 with
     * delta 0. Current counts and changed stay as they were.
     */
    public synchronized void normalize() {
        for (int idx = 0; idx < numberOfEvents; ++idx) {
            initialEventCounters[idx] += eventCounterDeltas[idx];
            eventCounterDeltas[idx] = 0;
        }
    }

    public EventPatternStatus getCurrentStatus() {
        return status;
    }

    public boolean hasChanges() {
        return changed;
    }

    /**
     * After persisting, the saved totals become the new base and the state no longer reports
     * changes.
     */
    public synchronized void postSave() {
        normalize();
        changed = false;
    }

    public Map<String, Object> getAttributes() {
        return attrArray;
    }

    /**
     * getAttributes returns this same map, not a copy.
     */
    public synchronized void addAttribute(String name, Object value) {
        if (attrArray == null) {
            attrArray = new HashMap<String, Object>();
        }
        attrArray.put(name, value);
        changed = true;
    }

    @Override
    public synchronized PatternState clone() {
        // The constructor copies the base counts into new arrays, then the deltas are copied slot
        // by slot. The attribute map is shared with the copy.
        PatternState copy = new PatternState(status, lastUpdateTime, lastResetTime, activationTime,
                initialEventCounters, attrArray);
        for (int idx = 0; idx < numberOfEvents; ++idx) {
            copy.eventCounterDeltas[idx] = eventCounterDeltas[idx];
        }
        copy.changed = changed;
        return copy;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The longs are truncated to int before mixing. Status, changed and attributes are left
        // out, matching equals.
        result = prime * result + (int) lastUpdateTime;
        result = prime * result + (int) lastResetTime;
        result = prime * result + (int) activationTime;
        result = prime * result + Arrays.hashCode(eventCounterDeltas);
        result = prime * result + Arrays.hashCode(initialEventCounters);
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
        PatternState other = (PatternState) obj;
        // Equality compares only the three timestamps, the slot count and both counter arrays. Two
        // states that differ only in status, changed or attributes are equal.
        if (lastUpdateTime != other.lastUpdateTime)
            return false;
        if (lastResetTime != other.lastResetTime)
            return false;
        if (activationTime != other.activationTime)
            return false;
        if (numberOfEvents != other.numberOfEvents)
            return false;
        if (!Arrays.equals(eventCounterDeltas, other.eventCounterDeltas))
            return false;
        if (!Arrays.equals(initialEventCounters, other.initialEventCounters))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("PatternState [");
        buf.append("status=").append(status).append(", ");
        buf.append("lastUpdateTime=").append(lastUpdateTime).append(", ");
        buf.append("lastResetTime=").append(lastResetTime).append(", ");
        buf.append("activationTime=")
                .append(activationTime <= 0 ? activationTime : DateUtil.formatTimestamp(new Date(activationTime)))
                .append(", ");
        buf.append("initialEventCounters=").append(Arrays.toString(initialEventCounters)).append(", ");
        buf.append("eventCounterDeltas=").append(Arrays.toString(eventCounterDeltas)).append(", ");
        buf.append("changed=").append(changed).append(", ");
        buf.append("attributes=").append(attrArray).append("]");

        return buf.toString();
    }

    /**
     * This formats the PatternState data for UI presentation.
     */
    public String formatForUI() {
        StringBuilder buf = new StringBuilder();
        // A null status, as left by the pattern-definition constructor, is shown as
        // CONDITION_NOT_MET.
        buf.append("status=").append(status == null ? EventPatternStatus.CONDITION_NOT_MET.name() : status.name())
                .append(", ");
        buf.append("lastUpdateTime=").append(lastUpdateTime).append(", ");
        buf.append("lastResetTime=").append(lastResetTime).append(", ");
        buf.append("activationTime=")
                .append(activationTime <= 0 ? activationTime : DateUtil.formatTimestamp(new Date(activationTime)))
                .append(", ");
        buf.append("initialEventCounters=").append(Arrays.toString(initialEventCounters)).append(", ");
        buf.append("eventCounterDeltas=").append(Arrays.toString(eventCounterDeltas)).append(", ");
        buf.append("changed=").append(changed).append(", ");
        buf.append("attributes=").append(attrArray);

        return buf.toString();
    }

    /**
     * This formats the PatternState data for REST API use.
     */
    public JSONArray formatForRestAPI() throws JSONException {
        JSONArray formattedOutput = new JSONArray();
        Map<String, Object> dataMap = new HashMap<String, Object>();

        dataMap.put("status", status == null ? EventPatternStatus.CONDITION_NOT_MET.name() : status.name());
        dataMap.put("lastUpdateTime", lastUpdateTime);
        dataMap.put("lastResetTime", lastResetTime);
        dataMap.put("activationTime",
                activationTime <= 0 ? activationTime : DateUtil.formatTimestamp(new Date(activationTime)));
        // Arrays.toString gives text like "[1, 2]", which parses as a JSON array of numbers.
        JSONArray initialEventCountersJSON = new JSONArray(Arrays.toString(initialEventCounters));
        dataMap.put("initialEventCounters", initialEventCountersJSON);
        JSONArray eventCounterDeltasJSON = new JSONArray(Arrays.toString(eventCounterDeltas));
        dataMap.put("eventCounterDeltas", eventCounterDeltasJSON);
        dataMap.put("changed", changed);
        dataMap.put("attributes", attrArray);

        // The result is a one-element array holding the whole map.
        formattedOutput.put(dataMap);
        return formattedOutput;
    }

}
