/*
 * Collects runtime statistics for the services layer and exposes them as a monitoring bean. It
 * holds eight per-message-type trackers and three thread pool snapshots. The trackers fall into
 * two groups by pool: the default, eligibility, event and user event trackers are each given
 * statsTPStats, and the contact history, response history, cross-session response and custom
 * logger trackers are each given histTPStats. The flush-cache pool has no tracker. The constructor
 * reads the cache type settings from ServicesManager, and these decide the concrete class of two
 * trackers. After construction the MBean getters only read from these objects.
 */
package com.pridaria.interact.services.jmx;

import com.pridaria.interact.monitoring.AbstractMonitorObject;
import com.pridaria.interact.services.ServicesManager;

import java.util.concurrent.ExecutorService;

public class ServicesStats extends AbstractMonitorObject implements
		ServicesStatsMBean {

	/**
	 * Snapshot of the pool shared by the default, eligibility, event and user event trackers. The
	 * "OtherStats" getters read this one.
	 */
	ThreadPoolStats statsTPStats;
	/**
	 * Snapshot of the pool shared by the contact history, response history, cross-session response
	 * and custom logger trackers. Despite the "ContactHist" names on the thread and queue getters,
	 * their figures cover all four.
	 */
	ThreadPoolStats histTPStats;
	/**
	 * Snapshot of the flush-cache-to-database pool. No tracker is built on it, so it changes only
	 * through updateFlushCacheTPStats or through the object that getFlushCacheTPStats returns.
	 */
	ThreadPoolStats flushCacheTPStats;

	/**
	 * This class assigns the eight trackers only in its constructor, so the references its getters
	 * hand out stay the ones the MBean getters read.
	 */
	MsgTypeStats defStats;
	MsgTypeStats eligStats;
	MsgTypeStats evtActStats;
	MsgTypeStats userEvtActStats;
	MsgTypeStats chStats;
	MsgTypeStats rhStats;
	MsgTypeStats xsrhStats;
	MsgTypeStats customLoggerStats;

	public ServicesStats() {
		statsTPStats = new ThreadPoolStats();
		histTPStats = new ThreadPoolStats();
		flushCacheTPStats = new ThreadPoolStats();

		defStats = new MsgTypeStats("Default Statistics", statsTPStats);
		eligStats = new MsgTypeStats("Eligibility Statistics", statsTPStats);
		evtActStats = new MsgTypeStats("Event Activities Statistics",
				statsTPStats);
		userEvtActStats = new MsgTypeStats("User Event Activities Statistics",
				statsTPStats);

		// The cache type string picks the class. "External Loader File" gives a MsgTypeFileStats,
		// and any other value gives a memory-cache MsgTypeStats. Because equals is called on the
		// returned value, that value must not be null.
		chStats = ServicesManager.getContactHistCacheType().equals(
				"External Loader File") ? new MsgTypeFileStats(
				"Contact History File Cache Statistics", histTPStats)
				: new MsgTypeStats("Contact History Memory Cache Statistics",
						histTPStats);

		// The same choice is made for response history, independently of contact history. The two
		// histories may therefore end up with different tracker classes.
		rhStats = ServicesManager.getResponseHistCacheType().equals(
				"External Loader File") ? new MsgTypeFileStats(
				"Response History File Cache Statistics", histTPStats)
				: new MsgTypeStats
						("Response History Memory Cache Statistics", histTPStats);

		xsrhStats = new MsgTypeStats(
				"Cross Session Response History Statistics", histTPStats);
		customLoggerStats = new MsgTypeStats("Custom Logger Statistics",
				histTPStats);

		setTypeName("Services");
		super.setGroupName("Services Thread Pool Statistics");
	}

	public long getContactHistCount() {
		return chStats.getCount();
	}

	public long getContactHistExecutionTimeMillis() {
		return chStats.getExecTimeMillis();
	}

	public long getDefaultStatsCount() {
		return defStats.getCount();
	}

	public long getDefaultStatsExecutionTimeMillis() {
		return defStats.getExecTimeMillis();
	}

	public long getEligibilityStatsCount() {
		return eligStats.getCount();
	}

	public long getEligibilityStatsExecutionTimeMillis() {
		return eligStats.getExecTimeMillis();
	}

	public long getEventActivityCount() {
		return evtActStats.getCount();
	}

	public long getUserEventActivityCount() {
		return userEvtActStats.getCount();
	}

	public long getEventActivityExecutionTimeMillis() {
		return evtActStats.getExecTimeMillis();
	}

	public long getUserEventActivityExecutionTimeMillis() {
		return userEvtActStats.getExecTimeMillis();
	}

	public int getActiveFlushCacheToDBThreads() {
		return flushCacheTPStats.getCurThreadCnt();
	}

	public int getMaximumFlushCacheToDBThreads() {
		return flushCacheTPStats.getMaxThreadCnt();
	}

	public int getCurrentMsgsInFlushCacheToDBQueue() {
		return flushCacheTPStats.getQueueSize();
	}

	public int getActiveContactHistThreads() {
		return histTPStats.getCurThreadCnt();
	}

	public int getMaximumContactHistThreads() {
		return histTPStats.getMaxThreadCnt();
	}

	public int getCurrentMsgsInContactHistQueue() {
		return histTPStats.getQueueSize();
	}

	public long getResponseHistCount() {
		return rhStats.getCount();
	}

	public long getResponseHistExecutionTimeMillis() {
		return rhStats.getExecTimeMillis();
	}

	public long getXSessionResponseHistCount() {
		return xsrhStats.getCount();
	}

	public long getXSessionResponseHistExecutionTimeMillis() {
		return xsrhStats.getExecTimeMillis();
	}

	public int getActiveOtherStatsThreads() {
		return statsTPStats.getCurThreadCnt();
	}

	public int getMaximumOtherStatsThreads() {
		return statsTPStats.getMaxThreadCnt();
	}

	public int getCurrentMsgsInOtherStatsQueue() {
		return statsTPStats.getQueueSize();
	}

	public long getCustomLoggerHistCount() {
		return customLoggerStats.getCount();
	}

	public long getCustomLoggerHistExecutionTimeMillis() {
		return customLoggerStats.getExecTimeMillis();
	}

	public long getXSessionResponseHistExecTimeOfDBInsertOnly() {
		return xsrhStats.getExecTimeOfDBInsertOnly();
	}

	public long getXSessionResponseHistNumberOfDBInserts() {
		return xsrhStats.getNumberOfDBInserts();
	}

	public long getXSessionResponseHistTotalRowsInserted() {
		return xsrhStats.getTotalRowsInserted();

	}

	public long getResponseHistExecTimeOfDBInsertOnly() {
		return rhStats.getExecTimeOfDBInsertOnly();
	}
	
	public long getResponseHistNumberOfDBInserts() {
		return rhStats.getNumberOfDBInserts();
	}

	public long getResponseHistTotalRowsInserted() {
		return rhStats.getTotalRowsInserted();

	}
	
	public long getContactHistExecTimeOfDBInsertOnly() {
		return chStats.getExecTimeOfDBInsertOnly();
	}
	
	public long getContactHistNumberOfDBInserts() {
		return chStats.getNumberOfDBInserts();
	}
	
	public long getContactHistTotalRowsInserted() {
		return chStats.getTotalRowsInserted();
	}
	
	public long getEligibilityStatsExecTimeOfDBInsertOnly() {
		return eligStats.getExecTimeOfDBInsertOnly();
	}
	
	public long getEligibilityStatsNumberOfDBInserts() {
		return eligStats.getNumberOfDBInserts();
	}
	
	public long getEligibilityStatsTotalRowsInserted() {
		return eligStats.getTotalRowsInserted();
	}
	
	public long getDefaultStatsExecTimeOfDBInsertOnly() {
		return defStats.getExecTimeOfDBInsertOnly();
	}
	
	public long getDefaultStatsNumberOfDBInserts() {
		return defStats.getNumberOfDBInserts();
	}
	
	public long getDefaultStatsTotalRowsInserted() {
		return defStats.getTotalRowsInserted();
	}
	
	public long getEventActivityExecTimeOfDBInsertOnly() {
		return evtActStats.getExecTimeOfDBInsertOnly();
	}
	
	public long getUserEventActivityExecTimeOfDBInsertOnly() {
		return userEvtActStats.getExecTimeOfDBInsertOnly();
	}
	
	public long getEventActivityNumberOfDBInserts() {
		return evtActStats.getNumberOfDBInserts();
	}
	
	public long getUserEventActivityNumberOfDBInserts() {
		return userEvtActStats.getNumberOfDBInserts();
	}
	
	public long getEventActivityTotalRowsInserted() {
		return evtActStats.getTotalRowsInserted();
	}
	
	public long getUserEventActivityTotalRowsInserted() {
		return userEvtActStats.getTotalRowsInserted();
	}

	@Override
	public boolean sendJMXNotification() {
		return false;
	}

	/**
	 * Clears only the three pool snapshots, including their queue high-water marks. Counts, times
	 * and high-water marks kept inside the eight message-type trackers are not touched here.
	 */
	@Override
	public void reset() {
		flushCacheTPStats.reset();
		histTPStats.reset();
		statsTPStats.reset();
	}

	public MsgTypeStats getDefStats() {
		return defStats;
	}

	public MsgTypeStats getEligStats() {
		return eligStats;
	}

	public MsgTypeStats getEvtActStats() {
		return evtActStats;
	}

	public MsgTypeStats getUserEvtActStats() {
		return userEvtActStats;
	}

	public MsgTypeStats getCHStats() {
		return chStats;
	}

	public MsgTypeStats getRHStats() {
		return rhStats;
	}

	public MsgTypeStats getXSRHStats() {
		return xsrhStats;
	}

	/**
	 * Takes a fresh snapshot of the given pool. The pool must be a ThreadPoolExecutor, because
	 * ThreadPoolStats.update casts it to one.
	 */
	public void updateFlushCacheTPStats(ExecutorService threadPool) {
		flushCacheTPStats.update(threadPool);
	}

	public MsgTypeStats getCustomLoggerStats() {
		return customLoggerStats;
	}
	
	/**
	 * These tracker high-water marks come from MsgTypeStats. They are separate from the per-pool
	 * queue high-water marks further down, which ThreadPoolStats keeps.
	 */
	public long getContactHistHighWaterMark() {
		return chStats.getHighWaterMark();
	}
	
	public long getDefaultStatsHighWaterMark() {
		return defStats.getHighWaterMark();
	}
	
	public long getEligibilityStatsHighWaterMark() {
		return eligStats.getHighWaterMark();
	}
	
	public long getEventActivityHighWaterMark() {
		return evtActStats.getHighWaterMark();
	}
	
	public long getUserEventActivityHighWaterMark() {
		return userEvtActStats.getHighWaterMark();
	}
	
	public long getResponseHistHighWaterMark() {
		return rhStats.getHighWaterMark();
	}
	
	public long getXSessionResponseHistHighWaterMark() {
		return xsrhStats.getHighWaterMark();
	}
	
	public long getCustomLoggerHistHighWaterMark() {
		return customLoggerStats.getHighWaterMark();
	}
	
	public long getContactHistExecTimeInsideMutex() {
		return chStats.getExecTimeInsideMutex();
	}

	public long getResponseHistExecTimeInsideMutex() {
		return rhStats.getExecTimeInsideMutex();
	}

	public long getEligibilityStatsExecTimeInsideMutex() {
		return eligStats.getExecTimeInsideMutex();
	}

	public long getEventActivityExecTimeInsideMutex() {
		return evtActStats.getExecTimeInsideMutex();
	}

	public long getUserEventActivityExecTimeInsideMutex() {
		return userEvtActStats.getExecTimeInsideMutex();
	}

	/**
	 * Goes through getDefStats, which returns the same field that the other default-stats getters
	 * read directly.
	 */
	public long getDefaultStatsExecTimeInsideMutex() {
		return this.getDefStats().getExecTimeInsideMutex();
	}

	public long getXSessionResponseHistExecTimeInsideMutex() {
		return this.getXSRHStats().getExecTimeInsideMutex();
	}

	public long getCustomLoggerHistExecTimeInsideMutex() {
		return this.getCustomLoggerStats().getExecTimeInsideMutex();
	}

	/**
	 * Returns the largest queue length seen by update calls on the shared history pool since
	 * construction or the last reset. It reads 0 until the first update.
	 */
	@Override
	public int getCurrentHighWaterMarkInContactHistQueue() {
		return histTPStats.getHighWaterMark();
	}

	@Override
	public int getCurrentHighWaterMarkInFlushCacheToDBQueue() {
		return flushCacheTPStats.getHighWaterMark();
	}

	@Override
	public int getCurrentHighWaterMarkInOtherStatsQueue() {
		return statsTPStats.getHighWaterMark();
	}

        /**
         * These getters expose the live snapshot objects. An update or reset made through them is
         * exactly what the int getters above report.
         */
        public ThreadPoolStats getStatsTPStats() {
                return statsTPStats;
        }

        public ThreadPoolStats getHistTPStats() {
                return histTPStats;
        }

        public ThreadPoolStats getFlushCacheTPStats() {
                return flushCacheTPStats;
        }

}
