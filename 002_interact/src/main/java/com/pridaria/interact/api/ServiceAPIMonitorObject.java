/*
 * Collects process-wide performance statistics for the service API and exposes them through
 * ServiceAPIMonitorObjectMBean to monitoring consumers such as a JMX console. Request handlers
 * feed it through the shared instance from getInstance. The update*Stats methods pass a call's
 * start timestamp to that call's CountAndDuration, and the increase* methods add elapsed
 * milliseconds to atomic totals or move the active session count. The static increaseMeasurement*
 * helpers send named measurements to APIDetailStatsBean instead of to this object's fields.
 * initialize registers the shared instance with MonitoringService, getters read the values, and
 * reset or the offer-by-SQL toggles clear the counters.
 */
package com.pridaria.interact.api;

import com.pridaria.interact.cache.IInteractCache;
import com.pridaria.interact.cache.InteractCacheManager;
import com.pridaria.interact.exceptions.MonitoringException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.AbstractMonitorObject;
import com.pridaria.interact.monitoring.CountAndDuration;
import com.pridaria.interact.monitoring.MonitoringService;
import com.pridaria.interact.monitoring.MonitoringStatElementType;
import com.pridaria.interact.monitoring.PerformanceMeasurementEntry;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

/**
 *  This is the stats class to collect all the performance data.
 *  Monitor is an infrastructure that allow this class to publish
 *  data to external consumers, e.g. jmx console.
 *
 */
public class ServiceAPIMonitorObject extends AbstractMonitorObject implements ServiceAPIMonitorObjectMBean {

    private static InteractLogger _logger = InteractLogger.getLogger(ServiceAPIMonitorObject.class);

    /**
     * Eagerly built instance shared by getInstance and initialize; the public constructor still
     * allows other instances, but initialize registers only this one.
     */
    private static ServiceAPIMonitorObject _stats = new ServiceAPIMonitorObject();

    /**
     * One counter per API call, each fed by its matching update*Stats method and read by its
     * average and count getters.
     */
    private CountAndDuration executeBatchStats   = new CountAndDuration();
    private CountAndDuration getVersionStats     = new CountAndDuration();
    private CountAndDuration endSessionStats     = new CountAndDuration();
    private CountAndDuration getOffersStats      = new CountAndDuration();
    private CountAndDuration waitForFlowchartStats  = new CountAndDuration();
    private CountAndDuration getProfileStats     = new CountAndDuration();
    private CountAndDuration postEventStats      = new CountAndDuration();
    private CountAndDuration setDebugStats       = new CountAndDuration();
    private CountAndDuration setAudienceStats    = new CountAndDuration();
    private CountAndDuration startSessionStats    = new CountAndDuration();
    private CountAndDuration loadOfferBYSQLStats  = new CountAndDuration();

    // Internal statistics fields to measure different steps in the event processing
    private AtomicLong loadOfferSuppressionDuration = new AtomicLong(0L);
    /**
     * Running millisecond totals fed by the increase*Duration methods; addAndGet lets concurrent
     * requests add to them without losing updates.
     */
    private AtomicLong loadScoreOverrideDuration = new AtomicLong(0L);
    private AtomicLong runSegmentationDuration = new AtomicLong(0L);

    /**
     * Moved up and down by increaseActiveSessionCount and decreaseActiveSessionCount; reset does
     * not clear it, and nothing holds it at or above zero.
     */
    private AtomicInteger activeSessionCount = new AtomicInteger(0);

    // is offer_by_sql feature enabled, flag to control getOffers and offer_by_sql statistics
    private volatile boolean isOfferBySqlEnable = true;

    public ServiceAPIMonitorObject() {
        setGroupName("Statistics");
    }

    /**
     * Zeroes every per-call counter and the three duration totals, but leaves activeSessionCount
     * and the offer-by-SQL flag as they are; it is also declared on the MBean and run by both
     * offer-by-SQL toggles.
     */
    public void reset() {
        getVersionStats.reset();
        endSessionStats.reset();
        executeBatchStats.reset();
        getOffersStats.reset();
        waitForFlowchartStats.reset();
        getProfileStats.reset();
        postEventStats.reset();
        setDebugStats.reset();
        setAudienceStats.reset();
        startSessionStats.reset();
        loadOfferSuppressionDuration.set(0);
        loadScoreOverrideDuration.set(0);
        runSegmentationDuration.set(0);
        loadOfferBYSQLStats.reset();
    }

    /**
     * Always returns false, so this object reports that it sends no JMX notifications.
     */
    @Override
    public boolean sendJMXNotification() {
        return false;
    }

    /**
     * Method getGetVersionAverage.
     * @return float
     * @see com.pridaria.interact.api.ServiceAPIMonitorObjectMBean#getGetVersionAverage()
     */
    public float getGetVersionAverage() {
        return getVersionStats.getAverage();
    }

    /**
     * Method getGetVersionCount.
     * @return int
     * @see com.pridaria.interact.api.ServiceAPIMonitorObjectMBean#getGetVersionCount()
     */
    public int getGetVersionCount() {
        return getVersionStats.getCount();
    }

    /**
     * Method getEndSessionAverage.
     * @return float
     * @see com.pridaria.interact.api.ServiceAPIMonitorObjectMBean#getEndSessionAverage()
     */
    public float getEndSessionAverage() {
        return endSessionStats.getAverage();
    }

    /**
     * Method getEndSessionCount.
     * @return int
     * @see com.pridaria.interact.api.ServiceAPIMonitorObjectMBean#getEndSessionCount()
     */
    public int getEndSessionCount() {
        return endSessionStats.getCount();
    }

    /**
     * Method getExecuteBatchAverage.
     * @return float
     * @see com.pridaria.interact.api.ServiceAPIMonitorObjectMBean#getExecuteBatchAverage()
     */
    public float getExecuteBatchAverage() {
        return executeBatchStats.getAverage();
    }

    /**
     * Method getExecuteBatchCount.
     * @return int
     * @see com.pridaria.interact.api.ServiceAPIMonitorObjectMBean#getExecuteBatchCount()
     */
    public int getExecuteBatchCount() {
        return executeBatchStats.getCount();
    }

    /**
     * Total accumulated duration for executeBatch, taken from CountAndDuration.getDuration; unlike
     * the other getters it is not declared on ServiceAPIMonitorObjectMBean.
     */
    public long getExecuteBatchTotalTime() {
        return executeBatchStats.getDuration();
    }

    /**
     * Get the number of getOffers request made.
     * @return The number of calls made.
     * @see com.pridaria.interact.api.ServiceAPIMonitorObjectMBean#getGetOffersCount()
     */
    public int getGetOffersCount() {
        return getOffersStats.getCount();
    }

    /**
     * Get the average executing time of the getOffers API
     * @return average time in ms
     * @see com.pridaria.interact.api.ServiceAPIMonitorObjectMBean#getGetOffersAverage()
     */
    public float getGetOffersAverage() {
        return getOffersStats.getAverage();
    }

    /**
     * Get the average time for flowchart processing.
     * @return float
     * @see com.pridaria.interact.api.ServiceAPIMonitorObjectMBean#getWaitForFlowchartAverage()
     */
    public float getWaitForFlowchartAverage() {
        return waitForFlowchartStats.getAverage();
    }

    /**
     * Method getGetProfileAverage.
     * @return float
     * @see com.pridaria.interact.api.ServiceAPIMonitorObjectMBean#getGetProfileAverage()
     */
    public float getGetProfileAverage() {
        return getProfileStats.getAverage();
    }

    /**
     * Method getGetProfileCount.
     * @return int
     * @see com.pridaria.interact.api.ServiceAPIMonitorObjectMBean#getGetProfileCount()
     */
    public int getGetProfileCount() {
        return getProfileStats.getCount();
    }

    /**
     * Method getPostEventAverage.
     * @return float
     * @see com.pridaria.interact.api.ServiceAPIMonitorObjectMBean#getPostEventAverage()
     */
    public float getPostEventAverage() {
        return postEventStats.getAverage();
    }

    /**
     * Method getPostEventCount.
     * @return int
     * @see com.pridaria.interact.api.ServiceAPIMonitorObjectMBean#getPostEventCount()
     */
    public int getPostEventCount() {
        return postEventStats.getCount();
    }

    /**
     * Method getSetDebugAverage.
     * @return float
     * @see com.pridaria.interact.api.ServiceAPIMonitorObjectMBean#getSetDebugAverage()
     */
    public float getSetDebugAverage() {
        return setDebugStats.getAverage();
    }

    /**
     * Method getSetDebugCount.
     * @return int
     * @see com.pridaria.interact.api.ServiceAPIMonitorObjectMBean#getSetDebugCount()
     */
    public int getSetDebugCount() {
        return setDebugStats.getCount();
    }

    /**
     * Method getSetAudienceAverage.
     * @return float
     * @see com.pridaria.interact.api.ServiceAPIMonitorObjectMBean#getSetAudienceAverage()
     */
    public float getSetAudienceAverage() {
        return setAudienceStats.getAverage();
    }

    /**
     * Method getSetAudienceCount.
     * @return int
     * @see com.pridaria.interact.api.ServiceAPIMonitorObjectMBean#getSetAudienceCount()
     */
    public int getSetAudienceCount() {
        return setAudienceStats.getCount();
    }

    /**
     * Method getStartSessionAverage.
     * @return float
     * @see com.pridaria.interact.api.ServiceAPIMonitorObjectMBean#getStartSessionAverage()
     */
    public float getStartSessionAverage() {
        return startSessionStats.getAverage();
    }

    /**
     * Method getStartSessionCount.
     * @return int
     * @see com.pridaria.interact.api.ServiceAPIMonitorObjectMBean#getStartSessionCount()
     */
    public int getStartSessionCount() {
        return startSessionStats.getCount();
    }

    /**
     * @return time spent (in ms) in offer suppression so far
     */
    public long getLoadOfferSuppressionDuration() {
        return loadOfferSuppressionDuration.get();
    }

    /**
     * Cumulative milliseconds added through increaseLoadScoreOverrideDuration since the last
     * reset.
     */
    public long getLoadScoreOverrideDuration() {
        return loadScoreOverrideDuration.get();
    }

    /**
     * Cumulative milliseconds added through increaseRunSegmentationDuration since the last reset.
     */
    public long getRunSegmentationDuration() {
        return runSegmentationDuration.get();
    }

    /**
     * Returns null when InteractCacheManager reports a Distributed session cache and the local
     * counter otherwise; the Integer return type is what permits the null, and the cache type is
     * checked on every call.
     */
    public Integer getActiveSessionCount() {
        return (InteractCacheManager.getSessionCache().getType() == IInteractCache.CacheType.Distributed) ? null :
                activeSessionCount.get();
    }

    public float getLoadOffersBySQLAverage() {
        return loadOfferBYSQLStats.getAverage();
    }

    public int getLoadOffersBySQLCount() {
        return loadOfferBYSQLStats.getCount();
    }

    /**
     * Each update*Stats method hands the timestamp taken when the API call began to its
     * CountAndDuration, which records the call for the average and count getters.
     */
    public void updateGetVersionStats(long startTS) {
        getVersionStats.updateWithStartTimestamp(startTS);
    }

    public void updateEndSessionStats(long startTS) {
        endSessionStats.updateWithStartTimestamp(startTS);
    }


    public void updateExecuteBatchStats(long startTS) {
        executeBatchStats.updateWithStartTimestamp(startTS);
    }

    public void updateGetOffersStats(long startTS) {
        getOffersStats.updateWithStartTimestamp(startTS);
    }

    public void updateGetProfileStats(long startTS) {
        getProfileStats.updateWithStartTimestamp(startTS);
    }

    public void updateWaitForFlowchartStats(long startTS) {
        waitForFlowchartStats.updateWithStartTimestamp(startTS);
    }

    public void updatePostEventStats(long startTS) {
        postEventStats.updateWithStartTimestamp(startTS);
    }

    public void updateSetDebugStats(long startTS) {
        setDebugStats.updateWithStartTimestamp(startTS);
    }

    public void updateSetAudienceStats(long startTS) {
        setAudienceStats.updateWithStartTimestamp(startTS);
    }

    public void updateStartSessionStats(long startTS) {
        startSessionStats.updateWithStartTimestamp(startTS);
    }

    /**
     * Adds the given milliseconds atomically, so totals from concurrent requests are summed
     * correctly.
     */
    public void increaseLoadOfferSuppressionDuration(long loadOfferSuppressionDuration) {
        this.loadOfferSuppressionDuration.addAndGet(loadOfferSuppressionDuration);
    }

    public void increaseLoadScoreOverrideDuration(long loadScoreOverrideDuration) {
        this.loadScoreOverrideDuration.addAndGet(loadScoreOverrideDuration);
    }

    public void increaseRunSegmentationDuration(long runSegmentationDuration) {
        this.runSegmentationDuration.addAndGet(runSegmentationDuration);
    }

    /**
     * Paired with decreaseActiveSessionCount, which subtracts one the same way.
     */
    public void increaseActiveSessionCount() {
        activeSessionCount.incrementAndGet();
    }

    public void decreaseActiveSessionCount() {
        activeSessionCount.decrementAndGet();
    }

    public void updateLoadOffersBySQLStats(long startTS) {
        loadOfferBYSQLStats.updateWithStartTimestamp(startTS);
    }

    /**
     * Registers the shared instance with MonitoringService, and a MonitoringException from that
     * registration propagates to the caller; synchronized makes concurrent initializers run one
     * after another.
     */
    public static synchronized void initialize() throws MonitoringException {
        MonitoringService.getInstance().register(_stats);
    }

    // for global access
    public static ServiceAPIMonitorObject getInstance() {
        return _stats;
    }

    /**
     * Both toggles set the volatile flag, so getOfferBySqlEnable on any thread sees the new value,
     * and then call reset so counters gathered under the previous setting are discarded.
     */
    public void enableOfferBySql() {
        this.isOfferBySqlEnable = true;
        reset();
    }

    public void disableOfferBySql() {
        this.isOfferBySqlEnable = false;
        reset();
    }

    public boolean getOfferBySqlEnable() {
        return isOfferBySqlEnable;
    }

    /**
     * Helper method to increase specific measurement.
     * @param measurementName
     * @param duration
     */
    public static void increaseMeasurementWithDuration(
            PerformanceMeasurementEntry measurementName, long duration) {
        // Logged as a CounterAndExecTime element under the enum constant's name in
        // APIDetailStatsBean, not in any field of this object.
        APIDetailStatsBean.getInstance().logMetrics(measurementName.name(),
                MonitoringStatElementType.CounterAndExecTime, duration);
    }

    /**
     * Helper method to increase specific measurement.
     * @param measurementName
     * @param startTS
     */
    public static void increaseMeasurementWithStartTime(
            PerformanceMeasurementEntry measurementName, long startTS) {
        // Elapsed time is now minus startTS, so startTS must come from System.currentTimeMillis;
        // for example, startTS 1000 and a current time of 1250 logs 250 ms.
        APIDetailStatsBean.getInstance().logMetrics(measurementName.name(),
                MonitoringStatElementType.CounterAndExecTime, System.currentTimeMillis() - startTS);
    }

    /**
     * Variant that also records a size, logged as CounterExecTimeAndSize so the detail bean
     * receives the duration and the size together.
     */
    public static void increaseMeasurementWithDuration(
            PerformanceMeasurementEntry measurementName, long duration, long size) {
        APIDetailStatsBean.getInstance().logMetrics(measurementName.name(),
                MonitoringStatElementType.CounterExecTimeAndSize, duration, size);

    }

    /**
     * Uses the same elapsed-time calculation as the two-argument form and adds the size to a
     * CounterExecTimeAndSize entry.
     */
    public static void increaseMeasurementWithStartTime(
            PerformanceMeasurementEntry measurementName, long startTS, long size) {
        APIDetailStatsBean.getInstance().logMetrics(measurementName.name(),
                MonitoringStatElementType.CounterExecTimeAndSize,
                System.currentTimeMillis() - startTS, size);
    }

    /**
     * Writes the session cache to the info log: the element count and, unless sizeOnly is true,
     * one tab-indented key per line.
     */
    public void dumpSessionCache(boolean sizeOnly) {
        @SuppressWarnings("unchecked")
        List<CacheManager> managers = CacheManager.ALL_CACHE_MANAGERS;
        Cache sessionCache = null;
        // Uses the first Ehcache CacheManager in the process that holds a cache named
        // InteractCache; once one is found, later managers are not searched.
        for (CacheManager cm : managers) {
            sessionCache = cm.getCache("InteractCache");
            if (sessionCache != null) {
                break;
            }
        }
        // If no such cache exists, only a warning is logged.
        if (sessionCache == null) {
            _logger.warn("Session Cache cannot be found");
        } else {
            @SuppressWarnings("unchecked")
            List<Object> allKeys = sessionCache.getKeysWithExpiryCheck();
            StringBuilder msg = new StringBuilder("There are " +
                    allKeys.size() + " elements in the session cache\n");
            if (!sizeOnly) {
                for (Object key: allKeys) {
                    msg.append("\t").append(String.valueOf(key)).append("\n");
                }
            }
            _logger.info(msg.toString());
        }
    }
}
