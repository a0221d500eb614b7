// Stand-in for a pattern state reported by the pattern-evaluation server (not in this tree).
package com.ibm.unica.detect.interact.client;

import java.io.Serializable;

public class StateData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final int state;

    public StateData(String id, int state) {
        this.id = id;
        this.state = state;
    }

    /** The pattern's (trigger's) id on the server. */
    public String getId() {
        return id;
    }

    public int getState() {
        return state;
    }
}
