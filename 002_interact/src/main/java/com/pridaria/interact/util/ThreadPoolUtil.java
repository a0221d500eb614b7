package com.pridaria.interact.util;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Resizes running thread pools when their settings are reloaded.
 */
public final class ThreadPoolUtil {

	private ThreadPoolUtil() {
	}

	/**
	 * Applies new sizes and keep-alive (seconds) to a running pool. The order of the two size
	 * changes depends on the direction, because the core size may never exceed the maximum at any
	 * step: growing sets the maximum first, shrinking sets the core size first.
	 */
	public static void updateThreadPoolExecutor(ThreadPoolExecutor executor, int corePoolSize, int maximumPoolSize, long keepAliveTimeSecs) {
		// The new core size must not exceed the new maximum. Example: going from 10/20 to 30/40
		// sets the maximum to 40 and then the core to 30. Going from 10/20 to 2/5 sets the core to
		// 2 first, because a maximum of 5 under a core of 10 is rejected.
		if (maximumPoolSize >= executor.getMaximumPoolSize()) {
			executor.setMaximumPoolSize(maximumPoolSize);
			executor.setCorePoolSize(corePoolSize);
		} else {
			executor.setCorePoolSize(corePoolSize);
			executor.setMaximumPoolSize(maximumPoolSize);
		}
		executor.setKeepAliveTime(keepAliveTimeSecs, TimeUnit.SECONDS);
	}

	/**
	 * A scheduled pool has a fixed number of threads, so only its core size changes.
	 */
	public static void updateScheduledThreadPoolExecutor(ScheduledThreadPoolExecutor executor, int corePoolSize) {
		// The keep-alive is left as it is.
		executor.setCorePoolSize(corePoolSize);
	}
}
