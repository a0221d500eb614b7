/*
 * Builds empty aggregate copies of monitor objects and folds a collection of monitor objects into
 * one. newInstanceForAggregation copies the type and group onto a fresh instance of the same
 * runtime class. aggregate clears the target and then passes the collection to the subclass's
 * aggregateInternal.
 */
package com.pridaria.interact.monitoring;

import com.pridaria.interact.logging.InteractLogger;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * A simple implementation of the abstract version of an aggregatable monitor
 * object.
 * 
 */
public abstract class AbstractAggregatableMonitorObject extends
        AbstractMonitorObject implements IAggregatableMonitorObject {

    private static final InteractLogger _logger = InteractLogger
            .getLogger(AbstractAggregatableMonitorObject.class);

    @Override
    public IAggregatableMonitorObject newInstanceForAggregation() {
        String aggregationName = "Group-Aggregate";
        AbstractAggregatableMonitorObject copy = null;
        try {
            // Reflection needs an accessible no-arg constructor in the concrete subclass. If that
            // fails, the error is logged and null is returned.
            copy = getClass().newInstance();
            copy.setTypeName(getTypeName());
            copy.setGroupName(getGroupName());
            // Unnamed objects are aggregated under the group, named ones under the name
            if (StringUtils.isBlank(getName()))
                copy.setGroupName(aggregationName);
            else
                copy.setName(aggregationName);
        } catch (InstantiationException e) {
            _logger.error(e);
        } catch (IllegalAccessException e) {
            _logger.error(e);
        }
        return copy;
    }

    @Override
    public final void aggregate(
            Collection<IAggregatableMonitorObject> monitoredObjs) {

        // A null collection leaves the current totals untouched, because reset is not reached.
        if (monitoredObjs == null)
            return;

        // Resetting first lets aggregateInternal add into zeroed totals, so aggregating the same
        // collection twice gives the same result rather than doubled figures.
        reset();
        aggregateInternal(monitoredObjs);
    }
    protected abstract void aggregateInternal(Collection<IAggregatableMonitorObject> monitoredObjs);
}
