/*
 * Extends the profile load stats with a second set of counters for lazy loading, used for data
 * sources whose container supports it. Callers update them through the increment, increase and set
 * methods, and the getters report totals, averages and the last lazy load time.
 */
package com.pridaria.interact.session.profiledataservice;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class ProfileDataServiceStatsEx extends ProfileDataServiceStats implements
		ProfileDataServiceStatsExMBean {

	// Properties
	private AtomicLong loadLazyTotalCount = new AtomicLong(0);
	private AtomicLong loadLazySuccessCount = new AtomicLong(0);
	private AtomicLong loadLazyDuration = new AtomicLong(0);
	/**
	 * Holds milliseconds since the epoch, with 0 meaning never. aggregateInternal is
	 * not overridden, so these lazy-load fields are not aggregated.
	 */
	private long lastLoadLazyTime;	// As in load profile data time
	private AtomicLong mergeLazyDataDuration = new AtomicLong(0);
		
	public ProfileDataServiceStatsEx()
	{		
		super();
	}
	
	public ProfileDataServiceStatsEx(String dsName, String dsClassname,
			int dsPriority) {
		super(dsName, dsClassname, dsPriority);
	}

	@Override
	public void reset() {
		// The base counters are cleared first, so a single reset zeroes both the profile and lazy
		// values.
		super.reset();
		this.loadLazyTotalCount.set(0);
		this.loadLazySuccessCount.set(0);
		this.loadLazyDuration.set(0);
		this.mergeLazyDataDuration.set(0);
		this.lastLoadLazyTime = 0;
	}

	public void incrementLazyLoadInvocationTotalCount() {
		this.loadLazyTotalCount.incrementAndGet();
	}
	
	public void incrementLazyLoadInvocationSuccessCount() {
		this.loadLazySuccessCount.incrementAndGet();
	}
	
	public void increaseLazyLoadInvocationDuration(long delta) {
		this.loadLazyDuration.addAndGet(delta);
	}
	
	public void increaseMergeLazyLoadInvocationDuration(long delta) {
		this.mergeLazyDataDuration.addAndGet(delta);
	}
	
	@Override
	public long getLazyLoadInvocationTotalCount() {
		return this.loadLazyTotalCount.longValue();
	}

	@Override
	public long getLazyLoadInvocationSuccessCount() {
		return this.loadLazySuccessCount.longValue();
	}

	@Override
	public float getAvgLazyLoadInvokeDuration() {
		// Only lazy successes form the divisor; for example a duration of 500 over 4 successes
		// gives 125.0, and 0 successes give 0.
		return this.calculateAverage(loadLazyDuration, loadLazySuccessCount, null);
	}

	@Override
	public float getAvgLazyLoadMergeDuration() {
		return this.calculateAverage(mergeLazyDataDuration, loadLazySuccessCount, null);
	}
	
	public void setLastLazyLoadInvokeTime(long ts) {
		this.lastLoadLazyTime = ts;
	}
	
	@Override
	public Date getLastLazyLoadInvokeTime() {
		// A stored 0 reports as null, meaning no lazy load was ever recorded.
		return (this.lastLoadLazyTime == 0 ? null : new Date(this.lastLoadLazyTime));
	}

}
