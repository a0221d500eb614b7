package com.pridaria.interact.monitoring;

import java.util.Collection;

/**
 *
 * Monitor object must implements IAggregatableMonitorObject to make it support aggregation.
 *
 */
public interface IAggregatableMonitorObject extends IMonitorObject {

    /**
     * @return the name which will be used as the base for grouping monitor objects.
     */
    String getBaseNameForGrouping();
    
    /**
     * Create a new instance with same monitor type for aggregation.
     * 
     * @return  the new monitor instance
     */
    IAggregatableMonitorObject newInstanceForAggregation();
    
    /**
     * Aggregate values of some monitor objects to the current one.
     * 
     * @param monitorObjects  monitor objects to be aggregated to current one
     */
    void aggregate(Collection<IAggregatableMonitorObject> monitorObjects);
}
