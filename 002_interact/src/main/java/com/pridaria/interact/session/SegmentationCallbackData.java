/*
 * Pairs a session id with a batch number, set by the constructor and exposed through getters and a
 * bracketed text form.
 */
package com.pridaria.interact.session;

public class SegmentationCallbackData {

    /**
     * Package access without final lets classes in this package change these fields directly.
     */
    String    _sessionId;
    long    _batchId;

    // Constructor
    public SegmentationCallbackData(String sessionID, long batchID) {
        _sessionId = sessionID;
        _batchId = batchID;
    }

    // Accessor functions
    public String getSessionId() {
        return (_sessionId);
    }

    public long getBatchId() {
        return (_batchId);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SegmentationCallbackData [sessionId=");
        // A null session id appends as the text null.
        sb.append(_sessionId);
        sb.append("] [batchId=");
        sb.append(_batchId);
        sb.append("]");
        return sb.toString();
    }

}
