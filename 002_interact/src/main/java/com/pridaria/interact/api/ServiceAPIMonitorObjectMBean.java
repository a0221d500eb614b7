/*
 * Declares what ServiceAPIMonitorObject publishes to monitoring: an average and a count per API
 * call, cumulative durations for three processing steps, the active session count, and the reset
 * and dumpSessionCache operations.
 */
package com.pridaria.interact.api;

public interface ServiceAPIMonitorObjectMBean {

    float getGetVersionAverage();

    int getGetVersionCount();

    float getEndSessionAverage();

    int getEndSessionCount();

    float getExecuteBatchAverage();

    int getExecuteBatchCount();

    float getGetOffersAverage();

    int getGetOffersCount();

    float getGetProfileAverage();

    int getGetProfileCount();

    float getPostEventAverage();

    int getPostEventCount();

    float getSetDebugAverage();

    int getSetDebugCount();

    float getSetAudienceAverage();

    int getSetAudienceCount();

    float getStartSessionAverage();

    long getLoadOfferSuppressionDuration();

    long getLoadScoreOverrideDuration();

    long getRunSegmentationDuration();

    int getStartSessionCount();

    Integer getActiveSessionCount();

    float getLoadOffersBySQLAverage();

    int getLoadOffersBySQLCount();

    float getWaitForFlowchartAverage();

    void reset();

    void dumpSessionCache(boolean sizeOnly);

}
