package com.pridaria.interact.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory for the runtime's pools: threads are named after the pool with a running number,
 * e.g. "FlowchartScheduler-1", "FlowchartScheduler-2", so thread dumps show which pool they serve.
 */
public class CustomThreadFactory implements ThreadFactory {

	private final String poolName;
	private final AtomicInteger threadNumber = new AtomicInteger(0);

	public CustomThreadFactory(String poolName) {
		this.poolName = poolName;
	}

	@Override
	public Thread newThread(Runnable r) {
		// Numbering starts at 1 and counts per factory. Each thread inherits daemon status and
		// priority from the thread that creates it.
		return new Thread(r, poolName + "-" + threadNumber.incrementAndGet());
	}
}
