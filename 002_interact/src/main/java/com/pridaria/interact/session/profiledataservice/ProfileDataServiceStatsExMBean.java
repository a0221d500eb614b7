package com.pridaria.interact.session.profiledataservice;

import java.util.Date;

/**
 * MBean that reports statistics related to profile data sources, for extended services
 *
 */
public interface ProfileDataServiceStatsExMBean extends ProfileDataServiceStatsMBean
{
	/**
	 * Returns lazy loading invocation total count.
	 * 
	 * @return Lazy Load Invocation Total Count.
	 */
	public long getLazyLoadInvocationTotalCount();

	/**
	 * Returns successful lazy loading invocation total count.
	 * 
	 * @return successful lazy loading invocation total count.
	 */
	public long getLazyLoadInvocationSuccessCount();
	
	/**
	 * Returns average lazy loading invocation duration.
	 * 
	 * @return Average Lazy Invoke Duration.
	 */
	public float getAvgLazyLoadInvokeDuration();

    /**
     * Returns average lazy loading merge duration.
     * 
     * @return Average Lazy Merge Duration.
     */
    public float getAvgLazyLoadMergeDuration();

	/**
	 * Returns last lazy loading invocation time.
	 * @return Last Lazy Load Invoke Time.
	 */
	public Date getLastLazyLoadInvokeTime();
}
