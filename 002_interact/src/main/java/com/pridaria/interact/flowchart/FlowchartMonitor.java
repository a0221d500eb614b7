/*
 * Ties a flowchart's ids and names to one FlowchartStats, named as flowchart name plus id in
 * parentheses and grouped under the IC name; getMonitoredData and getFlowchartStats return the
 * same object, and resetMonitoredData zeroes it.
 */
package com.pridaria.interact.flowchart;

import com.pridaria.interact.monitoring.IMonitorObject;

public class FlowchartMonitor {
	
	private FlowchartStats flowchartStats;
	private long icId;
	private long flowchartId;
	private String flowchartName;
	private String icName;
	
	public FlowchartMonitor(long icId, long flowchartId, String name, String icName) {
		this.icId = icId;
		this.flowchartId = flowchartId;
		this.flowchartName = name;
		this.icName = icName;
		// Example: the name "Main" with id 12 gives the stats name "Main (12)".
		flowchartStats = new FlowchartStats(flowchartName + " (" + flowchartId + ")", icName);
	}
		
	public IMonitorObject getMonitoredData() {
		return flowchartStats;
	}
	
	public void resetMonitoredData() {
		flowchartStats.reset();
	}

	public FlowchartStats getFlowchartStats() {
		return flowchartStats;
	}

	public long getFlowchartId() {
		return flowchartId;
	}

	public String getIcName() {
		return icName;
	}

	public long getIcId() {
		return icId;
	}

	public String getFlowchartName() {
		return flowchartName;
	}
}
