/*
 * Monitoring object holding call statistics for three remote calls of one interact channel:
 * posting events and getting state data, getting all state data, and getting state data by trigger
 * ids. Call sites add each call's duration and outcome to the matching APICallStatistics field,
 * and the getters expose the count, failures, average and highest duration. The monitoring
 * framework combines instances through aggregateInternal, which merges the three counters of each
 * other instance into this one. reset clears all three.
 */
package com.pridaria.interact.detectintegration;

import com.pridaria.interact.monitoring.AbstractAggregatableMonitorObject;
import com.pridaria.interact.monitoring.IAggregatableMonitorObject;

import java.util.Collection;

public class DetectInteractionStats extends AbstractAggregatableMonitorObject implements DetectInteractionStatsMBean
{
    /**
     * Updates are synchronized on the instance and the fields are volatile, so the unsynchronized
     * getters see the latest written value of each field, though two getters read in a row may
     * straddle an update.
     */
    public class APICallStatistics
    {
        private volatile long numberOfTimesCalled = 0 ;
        private volatile long numberOfTimesFailed = 0 ;
        private volatile long averageExecutionTime = 0 ;
        private volatile long watermarkExecutionTime = 0;
        /**
         * Sum of all durations, used to recompute the average on each call; it has no getter.
         */
        private volatile long totalExecutionTime = 0;

        public long getNumberOfTimesFailed() {
			return numberOfTimesFailed;
		}

		public long getNumberOfTimesCalled() {
			return numberOfTimesCalled;
		}

		public long getAverageExecutionTime() {
			return averageExecutionTime;
		}

		public long getWatermarkExecutionTime() {
			return watermarkExecutionTime;
		}

		public synchronized void reset()
        {
            numberOfTimesCalled = 0;
            numberOfTimesFailed = 0;
            averageExecutionTime = 0;
            watermarkExecutionTime = 0;
            totalExecutionTime = 0;
        }
        
        public synchronized void addCallDetails(long executiontime,boolean bFailed)
        {
        	numberOfTimesCalled ++ ;
        	// running average over all calls
        	totalExecutionTime += executiontime;
        	// Integer division truncates; e.g. calls of 10 ms and 15 ms give a total of 25, a
        	// count of 2 and an average of 12.
        	averageExecutionTime = totalExecutionTime/numberOfTimesCalled;
	        if ( bFailed )
           	{
           		numberOfTimesFailed++;
	        }
           	// The watermark only grows until reset sets it back to 0.
           	if ( executiontime > watermarkExecutionTime )
           	{
           		watermarkExecutionTime = executiontime ;
           	}
        }
        
        /**
         * Adds another instance's figures into this one; only this instance is locked, so the
         * other one is read without its lock.
         */
        public synchronized void merge(APICallStatistics other)
        {
        	// The count from before the merge is needed to weight this side's average.
        	long previousNumberOfTimesCalled = numberOfTimesCalled ;
        	numberOfTimesCalled += other.numberOfTimesCalled ;
        	numberOfTimesFailed += other.numberOfTimesFailed ;
        	totalExecutionTime += other.totalExecutionTime ;
        	// The guard avoids dividing by zero when neither side has calls; the average then
        	// stays unchanged.
        	if ( numberOfTimesCalled > 0 )
        	{
        		// average weighted by the number of calls on each side
        		averageExecutionTime = (averageExecutionTime*previousNumberOfTimesCalled
        				+ other.averageExecutionTime*other.numberOfTimesCalled)/numberOfTimesCalled    ;
        	}
        	if ( watermarkExecutionTime < other.watermarkExecutionTime )
        	{
        		watermarkExecutionTime = other.watermarkExecutionTime ;
        	}
        }
    }

    /**
     * Public fields that callers update directly; each field tracks one remote call type.
     */
    public APICallStatistics m_PostEventsAndGetStateDataCallsStat = new APICallStatistics () ;
    public APICallStatistics m_GetAllStateDataStat = new APICallStatistics () ;
    public APICallStatistics m_GetStateDataByTriggerIdsStat = new APICallStatistics () ;

    public DetectInteractionStats() {
        super();
        setTypeName("Detect Interaction Statistics");
    }

    /**
     * The channel name becomes the group name, so each channel's stats form their own group under
     * the shared type name.
     */
    public DetectInteractionStats(String icName) {
        super();
        setTypeName("Detect Interaction Statistics");
        setGroupName(icName) ;
    }
    
    @Override
    public String getBaseNameForGrouping() {
        // The type name is used as the grouping base, so every instance shares the same base.
        return getTypeName();
    }
    
    @Override
    protected void aggregateInternal(Collection<IAggregatableMonitorObject> monitoredObjs) 
    {
        for(IAggregatableMonitorObject monitoredObj : monitoredObjs)
        {
            // Objects of any other type in the collection are skipped.
            if ( !(monitoredObj instanceof DetectInteractionStats))
            {
                    continue;
            }
            DetectInteractionStats other = (DetectInteractionStats)monitoredObj;
            m_GetAllStateDataStat.merge(other.m_GetAllStateDataStat);
            m_GetStateDataByTriggerIdsStat.merge(other.m_GetStateDataByTriggerIdsStat);
            m_PostEventsAndGetStateDataCallsStat.merge(other.m_PostEventsAndGetStateDataCallsStat);
        }
    }
    
    @Override
    public boolean sendJMXNotification()
    {
        // These statistics never trigger JMX notifications.
        return false ;
    }

    @Override
    public long getAvgPostEventsAndGetStateDataTimeMillis() {
        return m_PostEventsAndGetStateDataCallsStat.getAverageExecutionTime();
    }

    @Override
    public long getNumOfPostEventsAndGetStateDataCalls() {
        return m_PostEventsAndGetStateDataCallsStat.getNumberOfTimesCalled() ;
    }

    @Override
    public long getFailedNumOfPostEventsAndGetStateDataCalls() {
        return m_PostEventsAndGetStateDataCallsStat.getNumberOfTimesFailed() ;
    }

    @Override
    public long getHighWaterMarkPostEventsAndGetStateDataTimeMillis() {
        return m_PostEventsAndGetStateDataCallsStat.getWatermarkExecutionTime()	;
    }

    @Override
    public long getAvgGetAllStateDataTimeMillis() {
        return m_GetAllStateDataStat.getAverageExecutionTime();
    }

    @Override
    public long getNumOfGetAllStateDataCalls() {
        return m_GetAllStateDataStat.getNumberOfTimesCalled() ;
    }

    @Override
    public long getFailedNumOfGetAllStateDataCalls() {
        return m_GetAllStateDataStat.getNumberOfTimesFailed() ;
    }

    @Override
    public long getHighWaterMarkGetAllStateDataTimeMillis() {
        return m_GetAllStateDataStat.getWatermarkExecutionTime()	;
    }

    /**
     * The four trigger-id getters mirror the getters above for the third call type.
     */
    public long getAvgGetStateDataByTriggerIdsTimeMillis() {
        return m_GetStateDataByTriggerIdsStat.getAverageExecutionTime();
    }

    public long getNumOfGetStateDataByTriggerIdsCalls() {
        return m_GetStateDataByTriggerIdsStat.getNumberOfTimesCalled() ;
    }

    public long getFailedNumOfGetStateDataByTriggerIdsCalls() {
        return m_GetStateDataByTriggerIdsStat.getNumberOfTimesFailed() ;
    }

    public long getHighWaterMarkGetStateDataByTriggerIdsTimeMillis() {
        return m_GetStateDataByTriggerIdsStat.getWatermarkExecutionTime()	;
    }

    @Override
    public void reset() {
            // Each counter is reset under its own lock, so a concurrent reader may see some
            // counters cleared and others not yet cleared.
            m_PostEventsAndGetStateDataCallsStat.reset();
            m_GetStateDataByTriggerIdsStat.reset();
            m_GetAllStateDataStat.reset();
    }

}
