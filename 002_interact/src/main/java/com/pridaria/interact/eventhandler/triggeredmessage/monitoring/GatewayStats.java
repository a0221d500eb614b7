/*
 * Records validation and delivery statistics for gateways. For each of the two steps it keeps a
 * request counter and a CountAndDuration that counts and times completions from a caller-supplied
 * start timestamp. Callers pair validationRequest with messageValidated and deliveryRequest with
 * messageDelivered. aggregateInternal sums other GatewayStats into this one, and reset zeroes all
 * four figures.
 */
package com.pridaria.interact.eventhandler.triggeredmessage.monitoring;

import com.pridaria.interact.monitoring.AbstractAggregatableMonitorObject;
import com.pridaria.interact.monitoring.CountAndDuration;
import com.pridaria.interact.monitoring.IAggregatableMonitorObject;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

public class GatewayStats extends AbstractAggregatableMonitorObject implements GatewayStatsMBean {
	/**
	 * The requested counters count calls to validationRequest and deliveryRequest. They are kept
	 * apart from the completion counts, so the gap between them shows steps that did not complete.
	 */
	private AtomicLong numValidationRequested = new AtomicLong(0);
	private CountAndDuration validationStat = new CountAndDuration();
	private AtomicLong numDeliveryRequested = new AtomicLong(0);
	private CountAndDuration deliveryStat = new CountAndDuration();
	
	public GatewayStats() {
		super();
		setTypeName("Triggered Message");
		setGroupName("Gateways");
		setName(this.getClass().getName());
	}

	@Override
	public String getBaseNameForGrouping() {
		// Yields "Triggered Message|Gateways" with the names set in the constructor.
		return this.getTypeName() + "|" + this.getGroupName();
	}
	
	public void validationRequest() {
		this.numValidationRequested.incrementAndGet();
	}
	
	public long getNumValidationRequest() {
		return this.numValidationRequested.get();
	}
	
	/**
	 * The duration recorded is derived from startingTime, which is the moment validation began.
	 */
	public void messageValidated(long startingTime) {
		this.validationStat.updateWithStartTimestamp(startingTime);
	}
	
	public long getNumValidated() {
		return this.validationStat.getCount();
	}
	
	public void deliveryRequest() {
		this.numDeliveryRequested.incrementAndGet();
	}
	
	public long getNumDeliveryRequest() {
		return this.numDeliveryRequested.get();
	}
	
	public float getAvgValidationTime() {
		return this.validationStat.getAverage();
	}
	
	public void messageDelivered(long startingTime) {
		this.deliveryStat.updateWithStartTimestamp(startingTime);
	}
	
	public long getNumDelivered() {
		return this.deliveryStat.getCount();
	}
	
	public float getAvgDeliveryTime() {
		return this.deliveryStat.getAverage();
	}
	
	/**
	 * Clears requests and completions together so the two stay comparable.
	 */
	@Override
	public void reset() {
		numValidationRequested.set(0);
		validationStat.reset();
		
		numDeliveryRequested.set(0);
		deliveryStat.reset();		
	}

	@Override
	public boolean sendJMXNotification() {
		return false;
	}
	
	@Override
	protected void aggregateInternal(Collection<IAggregatableMonitorObject> monitoredObjs) {
		// Objects of other monitor types are skipped. Requests and timings add up, so 4 and 6
		// validation requests aggregate to 10.
		for(IAggregatableMonitorObject monitoredObj : monitoredObjs) {
			if(!(monitoredObj instanceof GatewayStats)) {
				continue;
			}
			
			final GatewayStats other = (GatewayStats) monitoredObj;
			this.numValidationRequested.addAndGet(other.numValidationRequested.get());
			this.validationStat.merge(other.validationStat);
			
			this.numDeliveryRequested.addAndGet(other.numDeliveryRequested.get());
			this.deliveryStat.merge(other.deliveryStat);
		}
	}
	
}
