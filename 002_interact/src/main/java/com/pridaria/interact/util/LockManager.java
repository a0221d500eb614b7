/*
 * Grants per-key locks through two maps: lockMap keeps the LockHolder currently installed for each
 * key, and waitingQueue keeps a counter per key that counts the threads trying that key and
 * doubles as the monitor they wait on. lock installs a fresh holder with putIfAbsent, asks the
 * subclass's getLock for the underlying resource, and otherwise waits on the counter and retries
 * until the deadline passes. unlock must get the key and the holder that lock returned. When the
 * holder's last thread count is released it calls releaseLock, clears the map entry and wakes the
 * waiters. Each attempt records its elapsed time in CacheStatsBean as a success or a failure.
 */
package com.pridaria.interact.util;

import com.pridaria.interact.cache.CacheStatsBean;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.logging.LogLevel;
import com.pridaria.interact.monitoring.MonitoringStatElementType;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class LockManager<K> {
	private static final InteractLogger _logger = InteractLogger.getLogger(LockManager.class);
	
	// Lock's timer variables
	
	private static final int lockTimeLogLevelInt; // defaults to WARN.
	private static final long lockTimeWarningThreshold;
	private static final long maxLockWaitTime;
	static {
		// A level name that LogLevel does not recognise falls back to WARN.
		String levelStr = System.getProperty("com.ibm.interact.lockTimeWarningThresholdLogLevel", LogLevel.WARN.name());
		LogLevel lockTimeLogLevel = LogLevel.getLevel(levelStr);
		if (lockTimeLogLevel == null) {
			lockTimeLogLevel = LogLevel.WARN;
		}
		lockTimeLogLevelInt = lockTimeLogLevel.intLevel();
		
		Long threshold = Long.getLong("com.ibm.interact.lockTimeWarningThreshold", 5000L);
		// Thresholds of 1000 ms or less are replaced by the default: a property of 800 becomes
		// 5000, while 1500 is kept.
		lockTimeWarningThreshold = (threshold > 1000L) ? threshold : 5000L;

		// The default deadline in milliseconds, used by lock(key).
		maxLockWaitTime = Long.getLong("com.pridaria.interact.cache.maxWaitTime", Long.valueOf(2000L));
	}
	
	public static long getMaxLockWaitTime() {
		return maxLockWaitTime;
	}

	/**
	 * Counters start at 0, and each thread entering lock adds itself once.
	 */
	public static class CounterCreator<K> implements IMapValueCreator<K, AtomicInteger> {

		@Override
		public AtomicInteger createValue(K key) {
			return new AtomicInteger(0);
		}
	}
	
	private final ConcurrentMap<K, LockHolder> lockMap;
	private final String targetName;
	private final CounterCreator<K> counterCreator;
	private volatile ConcurrentHashMap<K, AtomicInteger> waitingQueue;

	protected LockManager(String targetName) {
		this.targetName = targetName;
		
		this.lockMap = new ConcurrentHashMap<K, LockHolder>();
		this.waitingQueue = new ConcurrentHashMap<K, AtomicInteger>();
		this.counterCreator = new CounterCreator<K>();
	}
	
	public final String getTargetName() {
		return targetName;
	}

	public final LockHolder lock(K key) {
		return lock(key, maxLockWaitTime);
	}
	
	/**
	 * 
	 * @param key
	 * @param maxWaitTime maximum wait time in MILISECONDS
	 * @return the lock holder, or null if the lock could not be obtained in time
	 */
	public final LockHolder lock(K key, long maxWaitTime) {
		long ts0 = System.currentTimeMillis();
		boolean gotLock = true;
		try {
			LockHolder existingFlag = null;
			// Makes sure the thread counts itself only once, however many times the loop runs.
			boolean incremented = false;
			while (true) {
				AtomicInteger counter = waitingQueue.get(key);
				if (counter == null) {
					// When no counter exists yet for the key, one is obtained through
					// MiscellaneousUtils with counterCreator.
					counter = MiscellaneousUtils.putAndGetFromConcurrentMap(waitingQueue, key, counterCreator);
				} 
				if (!incremented) {
					counter.incrementAndGet();
					incremented = true;
				}
				int currentCounter = counter.get();
				if (_logger.isDebugEnabled()) {
					_logger.debug("Trying lock for " + key + " with currently # of waiting threads: " + currentCounter);
				}
				// Each attempt uses a new holder stamped with the current time.
				LockHolder flag = createHolder();
				// The remaining time is passed on, so getLock never gets more than what is left of
				// maxWaitTime since ts0.
				long waitTime = maxWaitTime - (System.currentTimeMillis() - ts0);
				existingFlag = lockInternal(key, flag, waitTime);
				// Succeeds when our own holder was installed, and also when the installed holder
				// is equal to ours because it comes from the same runtime instance. In that case
				// the existing holder is returned and this thread's count is added to it.
				if (flag.equals(existingFlag)) {
					int threadsWaiting = counter.decrementAndGet();
					if (threadsWaiting <= 0) {
						// The counter is removed once nobody else is waiting on it; a later lock
						// call gets a new one.
						waitingQueue.remove(key);
					}
					existingFlag.addHolderInfo();
					if (_logger.isDebugEnabled()) {
						_logger.debug("Got lock for " + key + " held by " + existingFlag.getLockHolderInfo() + " since " + DateUtil.formatTimestamp(new Date(existingFlag.creationTime)));
					}
					return existingFlag;
				} else if(_logger.isDebugEnabled()) {
					_logger.debug("waiting lock for " + key + " which is being held by " + (existingFlag == null ? "NA" : existingFlag.getLockHolderInfo()) + " since " + (existingFlag == null ? "NA" : DateUtil.formatTimestamp(new Date(existingFlag.creationTime))));
				}
				waitTime = maxWaitTime - (System.currentTimeMillis() - ts0);
				// With maxWaitTime 2000 and 2100 ms used up, waitTime is -100: the thread stops
				// counting itself, records a failure and returns null.
				if(waitTime <= 0){
					counter.decrementAndGet();
					gotLock = false;
					_logger.info("Unable to get lock for " + key + " from thread " + Thread.currentThread().getName() + 
							" because it is being held by thread " + (existingFlag == null ? "NA" : existingFlag.getLockHolderInfo()) + " since time " + 
							(existingFlag==null?0L:DateUtil.formatTimestamp(new Date(existingFlag.creationTime))));
					return null;
				}
				synchronized(counter){
					try {
						// Sleeps on the key's counter until notifyUnlock wakes it or the remaining
						// time runs out. An interrupt is swallowed and the loop simply tries
						// again, so it does not end the wait early.
						counter.wait(waitTime);
					} catch (InterruptedException e) {
						// do nothing
					}
				}
			}
		} finally {
			long ts1 = System.currentTimeMillis();
			if (_logger.isDebugEnabled()) {
				_logger.debug((gotLock ? "Able" : "Unable") + " to get lock for key " + key + " within " + (ts1 - ts0) + " msec");
			}
			// Runs on every exit, so both outcomes are measured from ts0.
			CacheStatsBean.getInstance().logMetrics(targetName + "-" + (gotLock ? "LockSuccess" : "LockFailure"), MonitoringStatElementType.CounterAndExecTime, ts1-ts0);
		}
	}

	/**
	 * Wakes up the threads waiting for the lock on the given key.
	 */
	public final void notifyUnlock(K key) {
		final AtomicInteger lockCounter = waitingQueue.get(key);
		// No counter means no thread is waiting on this key, so there is nobody to wake.
		if (lockCounter == null) {
			return;
		}
		synchronized (lockCounter) {
			lockCounter.notifyAll();
		}
	}

	public final void unlock(K key, LockHolder flag) {
		if (null == flag) {
			return;
		}
		// Only the release that brings the last holding thread's count to zero frees the lock;
		// earlier nested releases just lower the count.
		final boolean toReleaseLock = flag.removeHolderInfo();
		if (toReleaseLock) {
			unlockInternal(key, flag);
			if(CacheStatsBean.getInstance().isEnabled()){
				long currentTimeMillis = System.currentTimeMillis();
				// Hold time is measured from when the holder was created, not from when this
				// thread joined it.
				CacheStatsBean.getInstance().logMetrics("lockHold-" + targetName, MonitoringStatElementType.CounterAndExecTime, currentTimeMillis - flag.creationTime);
			}
			if(_logger.isDebugEnabled()){
				_logger.debug("Unlocked " + key + " held by " + flag.getLockHolderInfo() + " since " + DateUtil.formatTimestamp(new Date(flag.creationTime)));
			}
			notifyUnlock(key);
		}
	}

	private LockHolder lockInternal(K key, LockHolder newHolder, long timeout) {
		// putIfAbsent returns null only when our holder was inserted, and only then is getLock
		// called. If another holder is present, it is returned without touching the resource.
		LockHolder existingHolder = lockMap.putIfAbsent(key, newHolder);
		if (existingHolder == null) {
			// When getLock fails, existingHolder is null and the method returns null; the entry
			// newHolder is removed from lockMap.
			boolean locked = getLock(key, newHolder, timeout);
			if (locked) {
				return newHolder;
			}
			// Removes the entry only if it still maps to our holder, then returns null as a
			// failure.
			lockMap.remove(key, newHolder);
		}
		return existingHolder;
	}
	
	private void unlockInternal(K key, LockHolder holder) {
		LogLevel lvl = _logger.getLevel();
		if (lvl == null) {
			_logger.warn("Logger is not set up properly");
		} else {
			// The long-hold message is only built when the configured level is not OFF and is at
			// or above the logger's current level, and then only when the lock was held at least
			// lockTimeWarningThreshold ms.
			if (lockTimeLogLevelInt < LogLevel.OFF.intLevel() && lockTimeLogLevelInt >= lvl.intLevel()) {
				long createTime = holder.creationTime;
				long openTime = System.currentTimeMillis() - createTime;
				if (lockTimeWarningThreshold <= openTime) {
					String message = "Lock has been open for " + openTime + 
							" milliseconds: " + holder.getLockHolderInfo();
					if (lockTimeLogLevelInt == LogLevel.FATAL.intLevel()) {
						_logger.fatal(message);
					} else if (lockTimeLogLevelInt == LogLevel.ERROR.intLevel()) {
						_logger.error(message);
					} else if (lockTimeLogLevelInt == LogLevel.WARN.intLevel()) {
						_logger.warn(message);
					} else if (lockTimeLogLevelInt == LogLevel.INFO.intLevel()) {
						_logger.info(message);
					} else if (lockTimeLogLevelInt == LogLevel.DEBUG.intLevel()) {
						_logger.debug(message);
					} else {
						_logger.trace(message);
					}
				}
			}
		}
		
		// The resource is released while the map entry is still present, so no other thread can
		// install a holder and call getLock before the resource is free.
		releaseLock(key, holder);
		lockMap.remove(key, holder);
	}
	

	/**
	 * Subclasses may override this to supply their own holder type.
	 */
	protected LockHolder createHolder() {
		return new LockHolder();
	}
	
	/**
	 * Should return true only when the resource for the key was acquired within timeout
	 * milliseconds; a false result makes lockInternal remove the holder again.
	 */
	protected abstract boolean getLock(K key, LockHolder holder, long timeout);
	protected abstract void releaseLock(K key, LockHolder holder);
}
