/*
 * Records, for one executor, the active thread count, thread limit and queue length from the last
 * update, plus the largest queue length seen. Calling update refreshes these values from the pool,
 * and reset sets them all to zero.
 */
package com.pridaria.interact.services.jmx;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPoolStats {


	private int queueSize;
	private int curThreadCnt;
	private int maxThreadCnt;
	private int highWaterMark;
	
	
	public ThreadPoolStats() {
		curThreadCnt = 0;
		maxThreadCnt = 0;
		queueSize = 0;
		highWaterMark = 0;
	}

	
	public int getHighWaterMark() {
		return highWaterMark;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public int getCurThreadCnt() {
		return curThreadCnt;
	}

	public int getMaxThreadCnt() {
		return maxThreadCnt;
	}
	
	public synchronized void reset() {
		curThreadCnt = 0;
		maxThreadCnt = 0;
		queueSize = 0;
		highWaterMark = 0;
	}

	/**
	 * The pool must be a ThreadPoolExecutor or the cast fails. A scheduled pool's maximum size
	 * setting has no effect, so the largest size it has reached is recorded instead.
	 */
	public synchronized void update(ExecutorService threadPool) {
		ThreadPoolExecutor tpe = (ThreadPoolExecutor)threadPool;
		curThreadCnt = tpe.getActiveCount();
		if(threadPool instanceof ScheduledExecutorService) {
			maxThreadCnt = tpe.getLargestPoolSize();
		} else {
			maxThreadCnt = tpe.getMaximumPoolSize();
		}
		queueSize = tpe.getQueue().size();
		// For example, queue sizes of 3, 7 and 2 over three updates leave highWaterMark at 7.
		if (queueSize > highWaterMark)
			highWaterMark = queueSize;
	}
}
