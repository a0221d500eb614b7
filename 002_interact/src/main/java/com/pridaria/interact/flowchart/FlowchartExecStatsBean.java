/*
 * Holds one shared stats bean for flowchart executions, created eagerly when the class loads.
 */
package com.pridaria.interact.flowchart;

import com.pridaria.interact.monitoring.BasePerformanceStatsBean;

public class FlowchartExecStatsBean extends BasePerformanceStatsBean{
	
	private static final FlowchartExecStatsBean stats = new FlowchartExecStatsBean();
	
	static {
		// Static initializers run once per class load, so initialize is called a single time,
		// after construction.
		stats.initialize();
	}

	public static FlowchartExecStatsBean getInstance() {
		return stats;
	}
	
	private FlowchartExecStatsBean() {
		super("com.pridaria.interact:group=flowchart,x=Flowchart Exec Stats,type="
				+ "com.pridaria.interact.flowchart.FlowchartExecStatsBean");
	}	

}
