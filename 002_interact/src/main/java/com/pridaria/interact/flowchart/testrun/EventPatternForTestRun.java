/*
 * Implements a stateful event pattern with a fixed outcome for test runs. Its evaluate returns the
 * same status every time, derived from the constructor's byte, and ignores both the context and
 * the pattern state. The other methods return constants. The pattern is always enabled and
 * synchronous, and its time window is unbounded. It has no actions or attributes (both null) and
 * no subscribed events, and every pattern state is reported as incompatible.
 */
package com.pridaria.interact.flowchart.testrun;

import com.pridaria.interact.eventhandler.EventHandlingContext;
import com.pridaria.interact.eventhandler.ICondition;
import com.pridaria.interact.eventhandler.eventactions.ConditionalEventAction;
import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.eventhandler.eventpatterns.IStatefulEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.PatternStateCompatibilityStatus;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternState;

import java.util.List;
import java.util.Map;

public class EventPatternForTestRun implements IStatefulEventPattern {
    private long id;
    private String name;
    private EventPatternStatus status;

    public EventPatternForTestRun(long id, String name, byte state) {
        super();
        this.id = id;
        this.name = name;
        // The byte is converted once through EventPatternStatus.getStatus, and evaluate returns
        // that same status on every call.
        this.status = EventPatternStatus.getStatus(state);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isEvaluateSynchronously() {
        return true;
    }

    @Override
    public List<ConditionalEventAction> getActions() {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    @Override
    public EventPatternStatus evaluate(EventHandlingContext eventHandlingContext, PatternState ps) {
        return status;
    }

    @Override
    public long getLastUpdateTime() {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public long getStartTime() {
        return 0;
    }

    @Override
    public long getEndTime() {
        // With start 0 and end Long.MAX_VALUE, the window covers every non-negative timestamp.
        return Long.MAX_VALUE;
    }

    @Override
    public int getPatternType() {
        return 0;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return null;
    }

    @Override
    public boolean isRemotePattern() {
        return false;
    }

    @Override
    public String getRemoteId() {
        return "";
    }

    @Override
    public long getLastCompatibleTime() {
        return -1;
    }

    @Override
    public PatternStateCompatibilityStatus getStateCompatibilityStatus(PatternState patternState) {
        return PatternStateCompatibilityStatus.INCOMPATIBLE;
    }

    @Override
    public long[] getSubscribedEventIds() {
        return new long[0];
    }

    @Override
    public void incrementEventCount(PatternState ps, Long ec,ICondition cond) {
    }
}
