package com.pridaria.interact.patternetl.job;

import com.pridaria.interact.patternetl.app.conf.IConfiguration;
import com.pridaria.interact.util.CustomThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Factory that creates different executors
 */
public final class JobExecutorsFactory
{
    private static final String PatStateETLInitThreadPool = "PatStateETLInitThreadPool";
    private static final String PatStateETLUpdateThreadPool = "PatStateETLUpdateThreadPool";

    /**
     * Returns an Executor Service based on the configuration. If a specific thread factory
     * is needed (for first time creation or for re-creation) it will be passed in threadFactory. 
     * If the current factory is acceptable, then a null should be used.
     */
    public static ExecutorService createInitExecutor(IConfiguration conf,
                                                      ThreadFactory threadFactory) {
        if (threadFactory == null) {
            threadFactory = new CustomThreadFactory(PatStateETLInitThreadPool);
        }
        // The init pool is sized to the runtime connection pool, so every init thread can hold a
        // runtime connection.
        return Executors.newFixedThreadPool(conf.getRTDSConnectionPoolSize(), threadFactory);
    }
    
    /**
     * Returns an Executor Service based on the configuration. If a specific thread factory
     * is needed (for first time creation or for re-creation) it will be passed in threadFactory. 
     * If the current factory is acceptable, then a null should be used.
     */
    public static ExecutorService createDBUpdateExecutor(IConfiguration conf,
                                                      ThreadFactory threadFactory) {
        if (threadFactory == null) {
            threadFactory = new CustomThreadFactory(PatStateETLUpdateThreadPool);
        }
        // The update pool is sized to the target connection pool, so every writer can hold a
        // target connection.
        return Executors.newFixedThreadPool(conf.getTargetDSConnectionPoolSize(), threadFactory);
    }
}
