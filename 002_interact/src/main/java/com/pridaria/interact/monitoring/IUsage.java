package com.pridaria.interact.monitoring;

/**
 * <p/>
 * Knows about current state and usage for a cluster node</p>
 * 
 *
 */
public interface IUsage {

    /**
     * @return timestamp (System.currentTimeMillis()) when the usage data was collected
     */
    long getCreateTime();

    /**
     * @return the current RT's alive status
     */
    String getStatus();

    /**
     * @return the CPU utilization as a decimal percentage between 0.0 (0%) and 1.0 (100%)
     */
    float getCpuUsage();

    /**
     * @return the max heap size, in bytes, allowed to be used by this RT's VM
     */
    long getMaxHeap();

    /**
     * @return the current used heap size, in bytes, by this RT's VM
     * 
     */
    long getUsedHeap();

    /**
     * @return the percentage of heap memory used <code>(float)usedHeap / (float)maxHeap</code>
     */
    float getMemoryUsage();

    /**
     * @return the number of transactions since the last reset.
     */
    int getTransactionCount();

    /**
     * @return the average execution time over all transactions since the last reset.
     */
    float getAverageTransactionTime();

    /**
     * @return the number of exceptions that were thrown in RT's series of operations
     */
    int getErrorCount();
}
