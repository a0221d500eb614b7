package com.pridaria.interact.flowchart;

/**
 * 路程执行完成时接收执行结果的回调。
 */
public interface IResultNotification
{
    /**
     * 当某个执行完成并且结果可供客户端应用程序使用时调用此方法。
     *
     * @param executedScenario the result of the execution
     */
    void notify(FlowchartResult executedScenario);
}
