package com.pridaria.interact.flowchart;

/**
 * The interface used by FlowchartExecutionContext to notify observers of changes in the execution status.
 *
 */
public interface IExecContextChangeObserver {
    /**
     * 在输出段写入时由FlowchartExecutionContext调用。
     */
    void addOutputSegment(Segment segment);

    /**
     * 更改用户可变值后，由FlowchartExecutionContext调用。
     */
    void setUserVariableValue(String name, Object value);

    /**
     * 返回工作流是否已被中止。
     */
    boolean isAborted();
}
