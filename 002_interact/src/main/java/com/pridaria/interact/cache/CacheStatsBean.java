/*
 * Holds one shared performance-stats bean for the cache, created and initialized once in a static
 * block and handed out by getInstance.
 */
package com.pridaria.interact.cache;

import com.pridaria.interact.monitoring.BasePerformanceStatsBean;

public class CacheStatsBean extends BasePerformanceStatsBean {
	private static final CacheStatsBean stats = new CacheStatsBean();

	static {
		stats.initialize();
	}

	public static CacheStatsBean getInstance() {
		return stats;
	}

	private CacheStatsBean() {
		super("com.pridaria.interact:group=api,x=Cache Stats,type="
				+ CacheStatsBean.class.getName());
	}
}
