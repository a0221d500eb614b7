package com.pridaria.interact.api;

import com.pridaria.interact.monitoring.BasePerformanceStatsBean;

/**
 * Detailed timing and counter metrics of the steps an API call goes through (candidate list,
 * filtering, data source queries, pattern state, ...), published as an MBean.
 */
public class APIDetailStatsBean extends BasePerformanceStatsBean {
	private static final APIDetailStatsBean stats = new APIDetailStatsBean();

	static {
		// Static initializers run in textual order, so the instance exists before this runs, and
		// getInstance never returns an uninitialized bean.
		stats.initialize();
	}

	public static APIDetailStatsBean getInstance() {
		return stats;
	}

	private APIDetailStatsBean() {
		// The type key is the class name, which keeps the MBean name unique within the api group.
		super("com.pridaria.interact:group=api,x=API Detail Stats,type="
				+ APIDetailStatsBean.class.getName());
	}
}
