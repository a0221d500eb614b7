/*
 * Per-gateway monitoring counters that ActivityOrchestratorManager registers with
 * MonitoringService. The received count is kept in an AtomicLong; the processed count and average
 * time are kept in a CountAndDuration. Several instances can be summed into one by aggregation,
 * grouped under the type and group names set in the constructor.
 */
package com.pridaria.interact.api.activityorchestrator;

import com.pridaria.interact.monitoring.AbstractAggregatableMonitorObject;
import com.pridaria.interact.monitoring.CountAndDuration;
import com.pridaria.interact.monitoring.IAggregatableMonitorObject;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

public class GatewayStats extends AbstractAggregatableMonitorObject implements GatewayStatsMBean {
	
	private AtomicLong numReceived =  new AtomicLong(0);
	private CountAndDuration processStat = new CountAndDuration();

	public GatewayStats() {
		super();
		this.setTypeName("Activity Orchestrator");
		this.setGroupName("Gateways");
		// The default name is the class name, which the manager replaces with the gateway name
		// before registering.
		this.setName(this.getClass().getName());	
	}
	
	@Override
	public String getBaseNameForGrouping() {
		return getTypeName() + "|" + getGroupName();
	}


	public void messageReceived() {
		numReceived.incrementAndGet();
	}
	
	@Override
	public long getNumReceived() {
		return numReceived.get();
		
	}

	public void messageProcessed(long startingTime) {
		processStat.updateWithStartTimestamp(startingTime);
	}
	
	@Override
	public long getNumProcessed() {
		return processStat.getCount();
	}
	
	@Override
	public float getAvgProcessTime() {
		return processStat.getAverage();
	}
	
	@Override
	public void reset() {
		numReceived.set(0);
		processStat.reset();
	}

	@Override
	public boolean sendJMXNotification() {
		return false;
	}
	
	@Override
	protected void aggregateInternal(Collection<IAggregatableMonitorObject> monitoredObjs) {
		for(IAggregatableMonitorObject monitoredObj : monitoredObjs) {
			// Other monitor types are skipped, so only GatewayStats counters are added into this
			// object.
			if (!(monitoredObj instanceof GatewayStats)) {
				continue;
			}
			
			GatewayStats other = (GatewayStats)monitoredObj;
			numReceived.addAndGet(other.numReceived.get());
			processStat.merge(other.processStat);
		}
	}

}
