/*
 * Records dispatch requests and timed successful dispatches, both overall and per gateway name.
 * The figures are exposed through DispatcherStatsMBean. Callers report a request with
 * dispatchRequested and a finished dispatch with dispatchSucceeded, passing the start timestamp
 * from which CountAndDuration derives the duration. aggregateInternal adds the figures of other
 * DispatcherStats into this one and skips other monitor types.
 */
package com.pridaria.interact.eventhandler.triggeredmessage.monitoring;

import com.pridaria.interact.monitoring.AbstractAggregatableMonitorObject;
import com.pridaria.interact.monitoring.CountAndDuration;
import com.pridaria.interact.monitoring.IAggregatableMonitorObject;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collates the statistics of a dispatcher.
 */
public class DispatcherStats extends AbstractAggregatableMonitorObject implements DispatcherStatsMBean {
	/**
	 * Counts requests; the success count lives in dispatchStat, so requested minus dispatched
	 * covers both failed and in-flight dispatches.
	 */
	private AtomicLong numRequested = new AtomicLong(0);
	private CountAndDuration dispatchStat = new CountAndDuration();
	/**
	 * A plain value set from outside; aggregation sums it and reset leaves it untouched.
	 */
	private long currentQueueSize;
	private ConcurrentMap<String, CountAndDuration> gatewayInvocation = new ConcurrentHashMap<String, CountAndDuration>();
	
	public DispatcherStats() {
		super();
		setTypeName("Triggered Message");
		setGroupName("Dispatchers");
		setName(this.getClass().getName());
	}
	
	@Override
	public String getBaseNameForGrouping() {
		// Yields "Triggered Message|Dispatchers" with the names set in the constructor.
		return this.getTypeName() + "|" + this.getGroupName();
	}
	
	public void dispatchRequested() {
		numRequested.incrementAndGet();
	}
	
	public long getNumRequested() {
		return this.numRequested.get();
	}
	
	public void dispatchSucceeded(long startingTime, String gateway) {
		this.dispatchStat.updateWithStartTimestamp(startingTime);
		// A null gateway updates only the overall figures.
		if(gateway != null) {
			CountAndDuration prevCount = gatewayInvocation.get(gateway);
			// The first success for a gateway creates its entry, which is read back from the map
			// before being updated.
			if(prevCount == null) {
				CountAndDuration count = new CountAndDuration();
				this.gatewayInvocation.put(gateway, count);
				prevCount = gatewayInvocation.get(gateway);
			}
			prevCount.updateWithStartTimestamp(startingTime);
		}
	}
	
	public long getNumDispatched() {
		return dispatchStat.getCount();
	}
	public float getAvgExecutionTime() {
		return dispatchStat.getAverage();
	}
	public long getCurrentQueueSize() {
		return currentQueueSize;
	}
	
	public void setCurrentQueueSize(long currentQueueSize) {
		this.currentQueueSize = currentQueueSize;
	}
	
	public String getGatewayInvocation() {
		return gatewayInvocation.toString();
	}
	
	@Override
	public void reset() {
		this.numRequested.set(0);
		this.dispatchStat.reset();
		this.gatewayInvocation.clear();
	}
	
	@Override
	public boolean sendJMXNotification() {
		return false;
	}
	
	@Override
	protected void aggregateInternal(Collection<IAggregatableMonitorObject> monitoredObjs) {
		for(IAggregatableMonitorObject monitoredObj : monitoredObjs) {
			if(!(monitoredObj instanceof DispatcherStats)) {
				continue;
			}
			
			DispatcherStats other = (DispatcherStats) monitoredObj;
			this.numRequested.addAndGet(other.numRequested.get());
			this.dispatchStat.merge(other.dispatchStat);
			// Queue sizes add up, so instances reporting 3 and 5 aggregate to 8.
			this.currentQueueSize += other.currentQueueSize;

			// Per-gateway figures are merged by name; a gateway known only to the other instance
			// gets a new entry first.
			for(Map.Entry<String, CountAndDuration> e : other.gatewayInvocation.entrySet()) {
				final String gateway = e.getKey();
				CountAndDuration prevCount = this.gatewayInvocation.get(gateway);
				if(prevCount == null) {
					CountAndDuration count = new CountAndDuration();
					this.gatewayInvocation.put(gateway, count); // prevCount is stale
					prevCount = this.gatewayInvocation.get(gateway);
				}
				prevCount.merge(e.getValue());
			}
		}
	}
}
