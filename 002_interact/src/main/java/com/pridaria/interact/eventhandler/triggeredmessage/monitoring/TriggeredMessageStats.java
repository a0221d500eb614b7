/*
 * Times each stage of triggered-message processing: successful and failed runs, branch, offer and
 * channel selection, and waits for a flowchart. Each stage has a CountAndDuration updated from a
 * caller-supplied start timestamp, and the counts and averages are exposed through
 * TriggeredMessageStatsMBean. Flowchart waits also keep a separate count of the waits that timed
 * out. aggregateInternal merges every stage of other TriggeredMessageStats into this one, and
 * reset clears all stages and the timeout count.
 */
package com.pridaria.interact.eventhandler.triggeredmessage.monitoring;

import com.pridaria.interact.monitoring.AbstractAggregatableMonitorObject;
import com.pridaria.interact.monitoring.CountAndDuration;
import com.pridaria.interact.monitoring.IAggregatableMonitorObject;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Collates the statistics of triggered message processing.
 */
public class TriggeredMessageStats extends AbstractAggregatableMonitorObject implements TriggeredMessageStatsMBean {
	/**
	 * Success and error runs are timed separately, so the average of a failed run does not skew
	 * the average of a successful one.
	 */
	private CountAndDuration processSuccessStat = new CountAndDuration();
	private CountAndDuration processErrorStat = new CountAndDuration();
	private CountAndDuration selectBranchStat = new CountAndDuration();
	private CountAndDuration selectOfferStat = new CountAndDuration();
	private CountAndDuration selectChannelStat = new CountAndDuration();
	private CountAndDuration flowchartWaitStat = new CountAndDuration();
	/**
	 * Counts only the timed-out waits; those waits are also included in flowchartWaitStat.
	 */
	private AtomicInteger flowchartTimeoutCount = new AtomicInteger(0);
		
	public TriggeredMessageStats() {
		super();
		setTypeName("Triggered Message");
		setGroupName("Messages");
		setName(this.getClass().getName());
	}
	
	@Override
	public int getProcessSuccessCount() {
		return processSuccessStat.getCount();
	}
	
	@Override
	public float getAvgSuccessProcessTime() {
		return processSuccessStat.getAverage();
	}
	
	@Override
	public int getProcessErrorCount() {
		return processErrorStat.getCount();
	}
	
	@Override
	public float getAvgErrorProcessTime() {
		return processErrorStat.getAverage();
	}
	
	@Override
	public int getFlowchartWaitCount() {
		return flowchartWaitStat.getCount();
	}
	
	@Override
	public float getAvgFlowchartWaitTime() {
		return flowchartWaitStat.getAverage();
	}
	
	@Override
	public int getWaitFlowchartTimeoutCount() {
		return flowchartTimeoutCount.get();
	}
	
	/**
	 * startingTime is the start of the processing run; CountAndDuration derives the elapsed time
	 * from it.
	 */
	public void processSuccess(long startingTime) {
		processSuccessStat.updateWithStartTimestamp(startingTime);
	}
	public void processError(long startingTime) {
		processErrorStat.updateWithStartTimestamp(startingTime);
	}
	
	public void branchSelected(long startingTime) {
		selectBranchStat.updateWithStartTimestamp(startingTime);
	}
	
	@Override
	public int getSelectBranchCount() {
		return selectBranchStat.getCount();
	}
	@Override
	public float getAvgSelectBranchTime() {
		return selectBranchStat.getAverage();
	}
	
	public void offerSelected(long startingTime) {
		selectOfferStat.updateWithStartTimestamp(startingTime);
	}
	
	@Override
	public int getSelectOfferCount() {
		return selectOfferStat.getCount();
	}
	@Override
	public float getAvgSelectOfferTime() {
		return selectOfferStat.getAverage();
	}
	
	public void channelSelected(long startingTime) {
		selectChannelStat.updateWithStartTimestamp(startingTime);
	}
	
	@Override
	public int getSelectChannelCount() {
		return selectChannelStat.getCount();
	}
	@Override
	public float getAvgSelectChannelTime() {
		return selectChannelStat.getAverage();
	}

	
	/**
	 * Every wait is timed, whether or not it timed out. Five waits of which two timed out give a
	 * wait count of 5 and a timeout count of 2.
	 */
	public void waitedForFlowchart(long startingTime, boolean didTimeout) {
		flowchartWaitStat.updateWithStartTimestamp(startingTime);
		if(didTimeout) {
			flowchartTimeoutCount.incrementAndGet();
		}
	}

	@Override
	public String getBaseNameForGrouping() {
		// Yields "Triggered Message|Messages" with the names set in the constructor.
		return this.getTypeName() + "|" + this.getGroupName();
	}
	
	@Override
	protected void aggregateInternal(Collection<IAggregatableMonitorObject> monitoredObjs) {
		// Objects of other monitor types are skipped. Each stage is merged into its counterpart,
		// and the timeout counts are added.
		for(IAggregatableMonitorObject monitoredObj : monitoredObjs) {
			if(!(monitoredObj instanceof TriggeredMessageStats)) {
				continue;
			}
			
			final TriggeredMessageStats other = (TriggeredMessageStats) monitoredObj;
			this.processSuccessStat.merge(other.processSuccessStat);
			this.processErrorStat.merge(other.processErrorStat);
			this.selectBranchStat.merge(other.selectBranchStat);
			this.selectOfferStat.merge(other.selectOfferStat);
			this.selectChannelStat.merge(other.selectChannelStat);
			this.flowchartWaitStat.merge(other.flowchartWaitStat);
			this.flowchartTimeoutCount.addAndGet(other.flowchartTimeoutCount.get());
		}		
	}

	@Override
	public void reset() {
		// Clears every stage along with the timeout counter, so the counts and averages restart
		// together.
		this.processSuccessStat.reset();
		this.processErrorStat.reset();
		this.selectBranchStat.reset();
		this.selectOfferStat.reset();
		this.selectChannelStat.reset();
		
		this.flowchartWaitStat.reset();
		this.flowchartTimeoutCount.set(0);
	}
}
