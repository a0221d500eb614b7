package com.pridaria.interact.eventhandler.eventpatterns.state;

/**
 * This class represents a pair of an event ID and the delta by which to change its count in a pattern state object.
 *  
 *
 */
public class PatternEventCountChange {

    private long eventId;
    /**
     * A byte delta limits each change to the range -128 to 127.
     */
    private byte delta;

    /**
     * Constructor
     * @param eventId
     * @param delta
     */
    public PatternEventCountChange(long eventId, byte delta) {
        this.eventId = eventId;
        this.delta = delta;
    }

    /**
     * Gets the event ID 
     * @return
     */
    public long getEventId() {
        return eventId;

    }

    /**
     * Gets the event count change delta
     * @return
     */
    public byte getDelta() {
        return delta;
    }
}
