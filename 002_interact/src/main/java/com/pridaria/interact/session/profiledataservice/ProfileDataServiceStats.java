/*
 * Counts and times the profile loads of one data source for the monitoring MBean. Callers bump
 * counters and add durations through the increment and increase methods, and the getters read back
 * totals and averages. Counters are AtomicLong, so concurrent increments are not lost; the last
 * load time is a plain long. aggregateInternal folds other instances into this one, and reset
 * returns every value to zero.
 */
package com.pridaria.interact.session.profiledataservice;

import com.pridaria.interact.monitoring.AbstractAggregatableMonitorObject;
import com.pridaria.interact.monitoring.IAggregatableMonitorObject;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implementation of the MBean
 */
public class ProfileDataServiceStats extends AbstractAggregatableMonitorObject implements ProfileDataServiceStatsMBean {
	
	private String dsName;
	private String dsClassname;
	private int dsPriority;
	
	// Properties
	private AtomicLong loadProfileTotalCount = new AtomicLong(0);
	private AtomicLong loadProfileSuccessCount = new AtomicLong(0);
	private AtomicLong loadProfileDuration = new AtomicLong(0);
	
	private AtomicLong audienceNotFoundCount = new AtomicLong(0);	// Number of profile not found
	private long lastLoadProfileTime;	// Last time of loading profile, in milliseconds since the epoch; 0 if never
	private AtomicLong mergeProfileDuration = new AtomicLong(0);
		
	/**
	 * This constructor sets no type name, group name or data source fields, so they stay null and
	 * the priority stays 0.
	 */
	public ProfileDataServiceStats()
	{		
		super();
	}
	
	public ProfileDataServiceStats(String dsName, String dsClassname,
			int dsPriority) {
		super();
		this.setTypeName("Profile Data Service");
		this.setGroupName(dsName);
		this.dsName = dsName;
		this.dsClassname = dsClassname;
		this.dsPriority = dsPriority;
	}

	/**
	 * Every instance built with the three-argument constructor has the type name "Profile Data
	 * Service", so all of them share one grouping base name while their group names are their data
	 * source names.
	 */
	@Override
	public String getBaseNameForGrouping() {
		return this.getTypeName();
	}
	
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.monitoring.AbstractAggregatableMonitorObject#reset()
	 */
	@Override
	public void reset() {
		// Set all counters to 0
		this.loadProfileTotalCount.set(0);
		this.loadProfileSuccessCount.set(0);
		this.loadProfileDuration.set(0);
		this.audienceNotFoundCount.set(0);
		this.lastLoadProfileTime = 0;
		this.mergeProfileDuration.set(0);
	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.monitoring.AbstractAggregatableMonitorObject#sendJMXNotification()
	 */
	@Override
	public boolean sendJMXNotification()
	{
		// Returns false on every call, so these stats never ask for a JMX notification.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.monitoring.AbstractAggregatableMonitorObject#aggregateInternal(java.util.Collection)
	 */
	@Override
	protected void aggregateInternal(
			Collection<IAggregatableMonitorObject> monitoredObjs) {
				
		// Adds each object's values onto what this instance already holds, so its own counts stay
		// in the totals; the last load time keeps the latest value instead of a sum.
		for (IAggregatableMonitorObject monitoredObj: monitoredObjs)
		{
			if (!(monitoredObj instanceof ProfileDataServiceStats))
			{
				continue;
			}
			
			ProfileDataServiceStats stats = (ProfileDataServiceStats)monitoredObj;

			this.loadProfileTotalCount.addAndGet(stats.loadProfileTotalCount.get());
			this.loadProfileSuccessCount.addAndGet(stats.loadProfileSuccessCount.get());
			this.loadProfileDuration.addAndGet(stats.loadProfileDuration.get());
			this.audienceNotFoundCount.addAndGet(stats.audienceNotFoundCount.get());
			if (stats.lastLoadProfileTime > this.lastLoadProfileTime)
				this.lastLoadProfileTime = stats.lastLoadProfileTime;
			this.mergeProfileDuration.addAndGet(stats.mergeProfileDuration.get());
		}
	}
	
	@Override
	public String getDataSourceName()
	{
		return this.dsName;
	}
	
	@Override
	public String getDataSourceClassName()
	{
		return this.dsClassname;
	}
	
	@Override
	public int getPriority()
	{
		return this.dsPriority;
	}

	public void incrementLoadProfileDataInvocationTotalCount() {
		this.loadProfileTotalCount.incrementAndGet();
	}

	public void incrementLoadProfileDataInvocationSuccessCount() {
		this.loadProfileSuccessCount.incrementAndGet();
	}

	public void incrementAudienceNotFoundCount() {
		this.audienceNotFoundCount.incrementAndGet();
	}

	public void increaseLoadProfileDataInvocationDuration(long delta) {
		this.loadProfileDuration.addAndGet(delta);
	}

	public void increaseMergeProfileDataInvocationDuration(long delta) {
		this.mergeProfileDuration.addAndGet(delta);
	}
	
	@Override
	public long getLoadProfileDataInvocationTotalCount() {
		return this.loadProfileTotalCount.longValue();
	}

	@Override
	public long getLoadProfileDataInvocationSuccessCount() {
		return this.loadProfileSuccessCount.longValue();
	}

	@Override
	public long getAudienceNotFoundCount() {
		return this.audienceNotFoundCount.longValue();
	}

	@Override
	public float getAvgLoadProfileDataInvokeDuration() {
		// The divisor is successes plus audience-not-found calls, so calls counted only in the
		// total count are left out; for example a duration of 900 with 2 successes and 1 not found
		// gives 300.0.
		return calculateAverage(loadProfileDuration, loadProfileSuccessCount, audienceNotFoundCount);
	}

	@Override
	public float getAvgLoadProfileDataMergeDuration() {
		// Only successful loads count here, since merge time is added for those.
		return this.calculateAverage(mergeProfileDuration, loadProfileSuccessCount, null);
	}

	public void setLastLoadProfileDataInvokeTime(long ts) {
		this.lastLoadProfileTime = ts;
	}
	
	@Override
	public Date getLastLoadProfileDataInvokeTime() {
		return (this.lastLoadProfileTime == 0 ? null : new Date(this.lastLoadProfileTime));
	}
	
	/**
	 * A null second count adds 0; a zero sum returns 0 instead of dividing by zero.
	 */
	protected float calculateAverage(AtomicLong duration, AtomicLong count1, AtomicLong count2)
	{
		long countValue = count1.longValue() + (count2 == null ? 0 : count2.longValue());
		
		return (countValue == 0 ? 0f : (float) duration.longValue()/countValue);			
	}
}
