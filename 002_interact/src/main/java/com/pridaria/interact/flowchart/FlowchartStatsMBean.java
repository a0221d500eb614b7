package com.pridaria.interact.flowchart;

/**
 * 路程执行的统计数据。
 */
public interface FlowchartStatsMBean
{
    /**
     * Get the number of executions for this flowchart that have started.
     * @return a long not less than 0
     */
    long getNumExecutionsStarted();

    /**
     *获取此工程已完成的执行次数。
     * @return a long not less than 0
     */
    long getNumExecutionsCompleted();

    /**
     * 获取此FlowChart的一次单一执行所花费的平均时间，以毫秒为单位。
     * @return a double representing time in milliseconds
     */
    double getAvgExecutionTimeMillis();

    /**
     * Get the highest amount of time it's taken to complete a single execution of this
     * flowchart.
     * @return a double representing time in milliseconds
     */
    double getHighWaterMarkForExecutionTime();

    /**
     * 获取此工程最后完成的完成所花的时间。
     * @return a double representing time in milliseconds
     */
    double getLastCompletedExecutionTimeMillis();

    /**
     * 重置所有数据。
     */
    void reset();
}
