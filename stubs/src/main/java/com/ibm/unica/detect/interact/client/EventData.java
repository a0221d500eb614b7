// Stand-in for an event sent to the pattern-evaluation server (not in this tree).
package com.ibm.unica.detect.interact.client;

import java.io.Serializable;

public class EventData implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private long timeStamp;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** Milliseconds since the epoch. */
    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
