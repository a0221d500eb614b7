/*
 * Holds one shared API IO statistics bean, created and initialized once when the class loads, and
 * handed out by getInstance.
 */
package com.pridaria.interact.api.filter;

import com.pridaria.interact.monitoring.BasePerformanceStatsBean;

public class WebIOStatsBean extends BasePerformanceStatsBean {

	private static final WebIOStatsBean stats = new WebIOStatsBean();
	static {
		stats.initialize();
	}

	public static WebIOStatsBean getInstance() {
		return stats;

	}

	private WebIOStatsBean() {
		super("com.pridaria.interact:group=api,x=API IO Stats,type="
				+ WebIOStatsBean.class.getName());
	}

}
