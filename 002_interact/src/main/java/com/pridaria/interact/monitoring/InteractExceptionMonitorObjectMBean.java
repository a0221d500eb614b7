/*
 * Management interface exposing error and warning counts, plus a reset operation.
 */
package com.pridaria.interact.monitoring;

public interface InteractExceptionMonitorObjectMBean {
    public int getErrorCount();
    public int getWarningCount();
    public void reset();
}
