/*
 * Keeps one monitoring bean for the cross-session response consumer. It tracks the start time of
 * the last run, the accumulated run time, and counts of records that succeeded or failed. Calling
 * initialize creates the shared instance and registers it with MonitoringService; from then on
 * getInstance returns it for the consumer to update, and before that getInstance returns null. The
 * counters are atomic, so several threads can add to them without a lock. Setting the poll period
 * is forwarded to the consumer service itself.
 */
package com.pridaria.interact.services.jmx;

import com.unica.afc.utils.i18n.I18nUtility;
import com.pridaria.interact.exceptions.MonitoringException;
import com.pridaria.interact.monitoring.AbstractMonitorObject;
import com.pridaria.interact.monitoring.MonitoringService;
import com.pridaria.interact.runtime.InteractServletContext;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class XSessResponseConsumerStats extends AbstractMonitorObject implements XSessResponseConsumerStatsMBean {
    private static XSessResponseConsumerStats _xSessResponseConsumerStats;

    /**
     * Holds epoch milliseconds. A value of 0 means no start has been recorded since creation or
     * the last reset.
     */
    private AtomicLong _lastExecutionStart = new AtomicLong(0);
    private AtomicLong _lastRunDuration = new AtomicLong(0);
    private AtomicInteger _successfulRecordsProcessed = new AtomicInteger(0);
    private AtomicInteger _unsuccessfulRecordsProcessed = new AtomicInteger(0);

    public XSessResponseConsumerStats() {
        setTypeName("Services");
        setGroupName("Cross Session Response Consumer Statistics");
    }

    @Override
    public boolean sendJMXNotification() {
        return false;
    }

    public long getLastRunDuration() {
        return _lastRunDuration.get();
    }

    public String getLastExecutionStart() {
        if(_lastExecutionStart.get() == 0) {
            // When no start has been recorded, an empty string is shown instead of the formatted
            // 1970 epoch date.
            return "";
        } else {
            return I18nUtility.formatDateTime(new Date (_lastExecutionStart.get()));
        }
    }

    public void setLastExecutionStart(long lastExecutionStartMilli) {
        _lastExecutionStart.set(lastExecutionStartMilli);
    }

    public int getSuccessfulRecordsProcessed() {
        return _successfulRecordsProcessed.get();
    }

    public int getUnsuccessfulRecordsProcessed() {
        return _unsuccessfulRecordsProcessed.get();
    }

    @Override
    public void reset() {
        _lastExecutionStart.set(0);
        _lastRunDuration.set(0);
        _successfulRecordsProcessed.set(0);
        _unsuccessfulRecordsProcessed.set(0);
    }

    /**
     * Adds rather than sets, so the value is a running total since the last reset. For example,
     * reporting 200 and then 300 leaves 500.
     */
    public void increaseLastRunDuration(long lastRunDuration) {
        _lastRunDuration.addAndGet(lastRunDuration);
    }

    public void increaseSuccessfulRecordsProcessed() {
        _successfulRecordsProcessed.incrementAndGet();
    }

    /**
     * The counts are ints, so a total past Integer.MAX_VALUE wraps to a negative value.
     */
    public void increaseSuccessfulRecordsProcessed(int count) {
        _successfulRecordsProcessed.addAndGet(count);
    }

    public void increaseUnsuccessfulRecordsProcessed() {
        _unsuccessfulRecordsProcessed.incrementAndGet();
    }

    public void increaseUnsuccessfulRecordsProcessed(int count) {
        _unsuccessfulRecordsProcessed.addAndGet(count);
    }

    public static XSessResponseConsumerStats getInstance() {
        return _xSessResponseConsumerStats;
    }

    @Override
    public void updatePollPeriod(long pollPeriod) {
        // Forwards the new period to the consumer service held by the servlet context. This bean
        // keeps no copy of the period.
        InteractServletContext.getInstance().getXSessResponseConsumerService().setPollPeriod(pollPeriod);
    }

    /**
     * Each call builds and registers a new bean and replaces the one that getInstance returns.
     */
    public static void initialize() throws MonitoringException {
        _xSessResponseConsumerStats = new XSessResponseConsumerStats();
        MonitoringService.getInstance().register(_xSessResponseConsumerStats);
    }
}
