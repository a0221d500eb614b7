/*
 * Management interface for file-based loader statistics. Under the JMX standard MBean pattern,
 * each getter becomes a read-only long attribute and reset becomes an invokable operation.
 */
package com.pridaria.interact.services.jmx;

public interface MsgTypeFileStatsMBean {

    public long getExecTimeOfWriteToCache();

    public long getExecTimeOfLoaderDBAccessOnly();

    public long getExecTimeOfLoaderThreads();

    public long getExecTimeOfFlushCacheFiles();

    public long getExecTimeOfRetrievePKDBAccess();

    public long getNumberOfDBLoaderRuns();

    public long getNumberOfLoaderStagingDirCreated();

    public long getNumberOfLoaderStagingDirRemoved();

    public long getNumberOfLoaderStagingDirMovedToAttention();

    public long getNumberOfLoaderStagingDirMovedToError();

    public long getNumberOfLoaderStagingDirRecovered();

    public long getNumberOfTimesRetrievePKFromDB();

    public long getNumberOfLoaderThreadsRuns();

    public long getNumberOfFlushCacheFiles();

    public long getExecTimeMillis();

    public long getCount();

    public long getTotalRowsInserted();

    public long getHighWaterMark();

    /**
     * The only operation on this interface; every other member is a read-only getter.
     */
    public void reset();

}
