/*
 * JMX standard MBean interface that exposes per-message-type counters and timings as read-only
 * attributes, plus a reset operation.
 */
package com.pridaria.interact.services.jmx;

public interface MsgTypeStatsMBean {

    public long getExecTimeMillis();

    public long getCount();

    public long getExecTimeOfDBInsertOnly();

    public long getTotalRowsInserted();

    public long getNumberOfDBInserts();

    public long getHighWaterMark();

    public long getExecTimeInsideMutex();

    public void reset();

}
