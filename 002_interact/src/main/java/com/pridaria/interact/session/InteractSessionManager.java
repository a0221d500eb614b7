/*
 * Coordinates access to cached sessions so that one shared manager per session ID holds that
 * session's cache lock from the first open until the last close. A caller calls open, works on the
 * session through getSession, getOrCreateSession, createSession, removeSession or updateSession,
 * and then calls the static close. Those methods only change the in-memory session and the
 * hasUpdate and hasRemove flags. The counted close that brings the holder count to zero writes the
 * session back to the cache or removes it, then releases the cache lock. Managers live in a static
 * LRU map, and a separate per-ID ReentrantLock serializes open and close for each ID.
 */
package com.pridaria.interact.session;

import com.pridaria.interact.api.ServiceAPIMonitorObject;
import com.pridaria.interact.cache.CacheStatsBean;
import com.pridaria.interact.cache.IInteractCache;
import com.pridaria.interact.cache.InteractCache;
import com.pridaria.interact.cache.InteractCacheManager;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.htmi.Performance;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.session.exception.SessionNotFoundException;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.util.LRUMap;
import com.pridaria.interact.util.LockHolder;
import com.pridaria.interact.util.LockManager;
import com.pridaria.interact.util.MiscellaneousUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 *
 * InteractSessionManager manages per-session locking and provides methods for
 * get/put session in cache.
 *
 */
public class InteractSessionManager {
	private static InteractLogger _logger = InteractLogger
			.getLogger(InteractSessionManager.class);
	
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own formatter for event
	 * timestamps.
	 */
	private static ThreadLocal<DateFormat> dfRepository = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS");
		}
	};
	
	/**
	 * Snapshot of one step in a manager's life, recorded only when session tracking is on and
	 * printed in log messages to show which threads opened, used and closed the session.
	 */
	private static class SessionEvent{
		private final long actionTime = System.currentTimeMillis();
		private final long threadId = Thread.currentThread().getId();
		private final String threadName = Thread.currentThread().getName();
		private final String action; 
		private final String sessionId;
		private final int sessionMgrHash;
		private final int holders;
		private final int sessionHash; 
		
		
		public SessionEvent(String action, String sessionId, InteractSessionManager sessionMgr, InteractSession session) {
			this.action = action;
			this.sessionId = sessionId;
			this.sessionMgrHash = sessionMgr == null ? 0 : System.identityHashCode(sessionMgr);
			// Holder count at the moment of the event, so a printed trace shows how the count rose
			// and fell.
			this.holders = sessionMgr.lockHolderCounter.get();
			this.sessionHash = session == null ? 0 : System.identityHashCode(session);
		}
		
		public String toString(){
			// Renders as timestamp: thread (id): action@sessionId
			// @managerHash(holders):sessionHash, where the hashes are identity hashes that only
			// tell instances apart.
			return dfRepository.get().format(new Date(actionTime))+": "+threadName + " ("+threadId+"): " + action + "@"+sessionId+ " @"+sessionMgrHash+"("+holders+"):"+sessionHash;
		}
	}

	
	/**
	 * Read once from a JVM system property at class load; when true, each manager keeps a list of
	 * SessionEvent entries.
	 */
	private static boolean trackSession = Boolean.getBoolean("com.ibm.interact.trackSession");
	
	/**
	 * Shared cache of sessions keyed by session ID; reloadCaches reassigns this field and the lock
	 * manager, so neither is final.
	 */
	private static InteractCache<String, InteractSession> _sessionCache = InteractCacheManager
			.getSessionCache();
	/**
	 * Hands out the cache-level lock for a session ID, which a manager keeps from initialize until
	 * its final close.
	 */
	private static LockManager<String> _lockManager = (LockManager<String>) InteractCacheManager.getCacheLockManager("InteractCache");

	/**
	 * Takes the session cache and its lock manager again after InteractCacheManager was initialized anew.
	 */
	public static void reloadCaches() {
		_sessionCache = InteractCacheManager.getSessionCache();
		_lockManager = (LockManager<String>) InteractCacheManager.getCacheLockManager("InteractCache");
	}
	
	/**
	 * Per-ID lock that serializes open and close of the manager for one ID; it is held only during
	 * those calls, not while the caller works on the session.
	 */
	private static final ConcurrentMap<String, ReentrantLock> _mgrLockMap = new ConcurrentHashMap<String, ReentrantLock>();
	
	/**
	 * Live managers by session ID, created in the static block below.
	 */
	private static final LRUMap<String, InteractSessionManager> _mgrMap;
	
	/**
	 * Opens like open but takes back the holder-count increment, so the count stays where it was
	 * before the call while the cache lock stays held.
	 */
	public static InteractSessionManager openForJUnit(String sessionId) {
		InteractSessionManager mgr = open(sessionId);
		if(mgr!=null){
			mgr.lockHolderCounter.decrementAndGet();
		}
		return mgr;
	}
	
	/**
	 * Looks up a live manager without locking, opening or counting it.
	 */
	public static InteractSessionManager get(String sessionId){
		return _mgrMap.get(sessionId);
	}
	
	
	
	/**
	 * Returns the manager with its cache lock held and its holder count raised by one. Returns
	 * null if the per-ID lock is not obtained within the maximum wait, the thread is interrupted,
	 * or the cache lock cannot be taken. Each non-null result must be paired with a
	 * close(sessionId) call.
	 */
	public static InteractSessionManager open(String sessionId) {
		long ts = System.currentTimeMillis();
		ReentrantLock mgrLock = MiscellaneousUtils.putAndGetFromConcurrentMap(_mgrLockMap, sessionId, new ReentrantLock());
		
		InteractSessionManager mgr = null;
		//get lock
		boolean hasLock = false;
		try {
			Performance.record(Performance.InteractSessionManager_open_Begin);
			if (_logger.isTraceEnabled()) {
				_logger.trace("Trying to get lock for opening session ID "+sessionId);
			}
			try {
				hasLock = mgrLock.tryLock(
						LockManager.getMaxLockWaitTime(),
						TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				_logger.warn("Interrupted and unable to get lock for opening session " + sessionId);
				return null;
			}

			if (!hasLock) {
				_logger.warn("Timed out trying to get lock for opening session "+sessionId);
				return null;
			}
			
			if (_logger.isTraceEnabled()) {
				_logger.trace("Opening sessMgr for session ID "+sessionId);
			}
			
			// Reuses the manager already mapped for the ID and calls the supplier only when none
			// is mapped, so repeated opens share one instance and its holder count.
			mgr = _mgrMap.putIfAbsent(sessionId, new LRUMap.ValueSupplier<String, InteractSessionManager>() {
				@Override
				public InteractSessionManager supply(String key) {
					
					return new InteractSessionManager(key);
				}
			});
			
			if (mgr == null) {
				_logger.error("Unable to get/create session manager");
				return null;
			}
			
			if(mgr==null){
				return mgr;
			}
			Performance.record(Performance.InteractSessionManager_open_Attempt_Initialize);
			// initialize succeeds at once when the manager already holds the cache lock, so a
			// nested open of the same ID does not wait again and only raises the holder count.
			if (mgr.initialize()) {
				Performance.record(Performance.InteractSessionManager_open_Initialized);
				if(trackSession){mgr.events.add(new SessionEvent("Open session manager", sessionId, mgr, mgr==null?null:mgr.session));}
				// Counts this open; close(sessionId) lowers the count again, and only the close
				// that brings it to zero releases the cache lock.
				mgr.lockHolderCounter.incrementAndGet();
				if (_logger.isTraceEnabled()) {
					_logger.trace("Opened sessMgr "+System.identityHashCode(mgr)+" for session ID "+sessionId+":"+mgr.lockHolderCounter+" which has the session object " + (mgr.session == null ? "NA" : String.valueOf(System.identityHashCode(mgr.session))));
				}
				return mgr;
			} else {
				return null;
			}
		} finally {
			// Released on every path, so the per-ID lock is held only while the manager is looked
			// up and initialized.
			if (hasLock) {
				mgrLock.unlock();
			}
			CacheStatsBean.getInstance().logCounterAndExecTime("openSession", System.currentTimeMillis()-ts);
			Performance.record(Performance.InteractSessionManager_open_End);
		}
	}

	/**
	 * With a null action this releases one hold on the session. A non-null cache action, such as
	 * EXPIRE or EVICT, marks the session removed without lowering the count. Returns without
	 * closing when the ID is null or the per-ID lock is not obtained in time.
	 */
	public static void close(String sessionId, IInteractCache.CacheAction action) {
		if(sessionId==null){
			return;
		}
		if (_logger.isTraceEnabled()) {
			_logger.trace("Trying to get lock for closing session ID "+sessionId);
		}
		long ts = System.currentTimeMillis();
		ReentrantLock mgrLock = MiscellaneousUtils.putAndGetFromConcurrentMap(_mgrLockMap, sessionId, new ReentrantLock());
		//get lock
		boolean hasLock = false;
		try {
			hasLock = mgrLock.tryLock(
					LockManager.getMaxLockWaitTime(),
					TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			_logger.warn("Interrupted and unable to get lock for closing session " + sessionId);
			return;
		}

		if (!hasLock) {
			_logger.warn("Timed out trying to get lock for closing session "+sessionId);
			return;
		}
		
		if (_logger.isTraceEnabled()) {
			_logger.trace("Closing sessMgr for session ID "+sessionId);
		}
		try {
			InteractSessionManager mgr = _mgrMap.get(sessionId);
			if(mgr!=null){
				if(action!=null){
					// Removal waits for the last holder: if callers still hold the manager, their
					// final close finds hasRemove set and deletes the session from the cache.
					mgr.hasRemove.set(true);
				} 
				if(trackSession){mgr.events.add(new SessionEvent("Closing session manager", sessionId, mgr, mgr==null?null:mgr.session));}
				mgr.close(action);
			} else {
				if (action == IInteractCache.CacheAction.EXPIRE
						|| action == IInteractCache.CacheAction.EVICT) { 
					//expire/evict from session cache
					//only counted here if there is no live session manager
					ServiceAPIMonitorObject.getInstance().decreaseActiveSessionCount();
				}
			}
		} finally {
			if (hasLock) {
				mgrLock.unlock();
			}
			CacheStatsBean.getInstance().logCounterAndExecTime("closeSession", System.currentTimeMillis()-ts);
		} 
	}
	public static void close(String sessionId) {
		close(sessionId, null);
	}
	
	/**
	 * Cache lock taken from _lockManager; it is non-null while the manager holds that lock.
	 */
	private volatile LockHolder lockHolder = null;
	private String sessionId = null;
	/**
	 * Session loaded lazily from the cache or created here; it is cleared on the last close, so
	 * the next open reloads it.
	 */
	private volatile InteractSession session = null;
	/**
	 * Set by removeSession or a cache action and cleared by createSession; it decides whether the
	 * last close deletes the session instead of writing it back.
	 */
	private AtomicBoolean hasRemove = new AtomicBoolean(false);
	/**
	 * Set by createSession or updateSession; on the last close, a set flag and a non-null session
	 * cause the session to be put back in the cache.
	 */
	private AtomicBoolean hasUpdate = new AtomicBoolean(false);
	/**
	 * Number of open calls not yet matched by a counted close.
	 */
	private AtomicInteger lockHolderCounter = new AtomicInteger(0);
	/**
	 * Holds SessionEvent entries only when tracking is on and is null otherwise; every use is
	 * guarded by trackSession.
	 */
	private final List<SessionEvent> events;
	{
		if(trackSession){
			events = new ArrayList<SessionEvent>();
		} else {
			events = null;
		}
	}
	
	static {
		int capacity = ConfigurationManager.getInstance().getCacheConfigurationBean("InteractCache").getMaxElements();
		// With a configured maximum of 1000 cache elements, the map allows 1200 managers.
		_mgrMap = new LRUMap<String, InteractSessionManager>((int)(capacity*1.2));
	}
	
	private String printSessionEvents(){
		StringBuilder msg = new StringBuilder();
		for(SessionEvent evt: events){
			msg.append("\n\t").append(evt.toString()); 
		}
		return msg.toString();
	}
	
	
	
	

	/**
	 * Constructor does not perform caching and locking.
	 */
	private InteractSessionManager(String sessionId){
		this.sessionId = sessionId;
	}
	/**
	 * Builds a manager that already holds the given cache lock, so initialize will not lock again.
	 */
	private InteractSessionManager(LockHolder lockHolder, String sessionId) {
		this.lockHolder = lockHolder;
		this.sessionId = sessionId;
		if (_logger.isTraceEnabled()) {
			_logger.trace("Locked session "+sessionId+" from "+lockHolder.getLockHolderInfo());
		}
	}

	/**
	 * Acquires the cache lock for this session unless it is already held.
	 * @return whether the lock is held
	 */
	private synchronized boolean initialize() {
		try {
			Performance.record(Performance.InteractSessionManager_initialize_Begin);
			if(lockHolder!=null){return true;}
			// A null holder makes initialize return false, and open then returns null without
			// raising the count.
			lockHolder = _lockManager.lock(sessionId);
			Performance.record(Performance.InteractSessionManager_initialize_SID_Lock_Acquired);
			
			return lockHolder != null;
		} finally {
			Performance.record(Performance.InteractSessionManager_initialize_End);
		}
		
	}

	public String getSessionID() {
		return sessionId;
	}
	/**
	 * Returns null when the session was marked removed or is not in the cache; with tracking on, a
	 * null result logs the recorded event history.
	 */
	public synchronized InteractSession getSession() {
		try {
			Performance.record(Performance.InteractSessionManager_getSession_Begin);
			InteractSession current = getSessionInternal();
			if(current==null && trackSession){
				events.add(new SessionEvent("Unable to get session", sessionId, InteractSessionManager.this, session));
				String msg = printSessionEvents();
				_logger.warn("Unable to get session for "+sessionId + msg);
			}
			return current;
		} finally{
			Performance.record(Performance.InteractSessionManager_getSession_End);
		}
	}
	/**
	 * Loads from the cache only on first use. Later calls return the field, so changes made to the
	 * returned object are what the last close writes back.
	 */
	private InteractSession getSessionInternal(){
		// A removed session reads as absent even though it stays in the cache until the last
		// close.
		if (hasRemove.get()) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Session "+sessionId+" has been removed");
			}
			return null;
		}
		if (session == null) {
			session = _sessionCache.get(sessionId);
			if(session==null){
				if (_logger.isDebugEnabled()) {
					_logger.debug("Session does not exist in cache "+sessionId+" from mgr "+System.identityHashCode(this));
				}
			} else {
				if (_logger.isTraceEnabled()) {
					_logger.trace("Loaded a session object "+String.valueOf(System.identityHashCode(session))+" from cache for ID "+sessionId+" from mgr "+System.identityHashCode(this));
				}
			}
		} else {
			if (_logger.isTraceEnabled()) {
				_logger.trace("Reuse a session object "+ (session==null?"NA":String.valueOf(System.identityHashCode(session)))+" from cache for ID "+sessionId+" from mgr "+System.identityHashCode(this));
			}
		}
		if(trackSession){events.add(new SessionEvent("Got session", sessionId, InteractSessionManager.this, session));}
		return session;
	}

	/**
	 * Replaces the session when none exists or when it was opened on another interactive channel;
	 * otherwise it returns the existing session unchanged.
	 */
	public synchronized InteractSession getOrCreateSession(String icName, IAudienceID audienceId) {
		InteractSession current = getSessionInternal();
		if (current == null || hasICChanged(icName)) {
			createSession(icName, audienceId);
		}
		return session;
	}

	/**
	 * Always builds a fresh session with this manager's ID, counts it as active and marks it for
	 * writing back. Clearing hasRemove undoes an earlier removeSession within the same open.
	 */
	public synchronized InteractSession createSession(String icName, IAudienceID audienceId) {
		try {
			Performance.record(Performance.InteractSessionManager_createSession_Begin);
			session = new InteractSession(icName, audienceId);
			session.setId(sessionId);
			
			ServiceAPIMonitorObject.getInstance().increaseActiveSessionCount();
			
			hasUpdate.set(true);
			hasRemove.set(false);
			if(trackSession){events.add(new SessionEvent("Created session", sessionId, InteractSessionManager.this, session));}
			
			return session;
		} finally {
			Performance.record(Performance.InteractSessionManager_createSession_End);
		}
	}
	
	
	/**
	 * True only when the stored channel name is non-null and differs, ignoring case, from the
	 * trimmed argument; a stored "Web" against " web " gives false.
	 */
	private boolean hasICChanged(String interactiveChannel) {
		if (session.getInteractiveChannelName() != null && !session.getInteractiveChannelName().equalsIgnoreCase(interactiveChannel.trim()) ) {
			if(_logger.isDebugEnabled()){
				_logger.debug("IC has changed");
			}
			return true;
		} else {
			if(_logger.isTraceEnabled()){
				_logger.trace("IC has not changed");
			}
			return false;
		}
	}

	/**
	 * Only marks the session removed; the cache entry, the manager and the per-ID lock are dropped
	 * by the last close.
	 */
	public synchronized void removeSession() throws SessionNotFoundException {
		try {
			Performance.record(Performance.InteractSessionManager_removeSession_Begin);
			if(trackSession){events.add(new SessionEvent("Removing session", sessionId, InteractSessionManager.this, session));}
			hasRemove.set(true);
		} finally {
			Performance.record(Performance.InteractSessionManager_removeSession_End);
		}
	}
	/**
	 * Only sets the dirty flag; the argument is not stored, and the last close writes this
	 * manager's own session field to the cache.
	 */
	public synchronized void updateSession(InteractSession session){
		try{
			Performance.record(Performance.InteractSessionManager_updateSession_Begin);
			if(session!=null){
				hasUpdate.set(true);
			}
		} finally {
			Performance.record(Performance.InteractSessionManager_updateSession_End);
		}
	}
	
	/**
	 * Runs with the per-ID lock held. A null action lowers the holder count, while a cache action
	 * reads it unchanged, so a cache action finishes the close only when no caller holds the
	 * manager. For example, two opens give a count of 2: the first close leaves 1 and does nothing
	 * more, and the second reaches 0, writes back or removes the session, and releases the cache
	 * lock.
	 */
	private synchronized void close(IInteractCache.CacheAction action) {
		try{
			Performance.record(Performance.InteractSessionManager_close_Begin);
			int currentCount = action==null?lockHolderCounter.decrementAndGet():lockHolderCounter.get();
			if (_logger.isTraceEnabled()) {
				_logger.trace("Closing sessMgr "+System.identityHashCode(this)+" for session ID "+sessionId+":"+lockHolderCounter+" which has the session object " + (session == null ? "NA" : String.valueOf(System.identityHashCode(session)))+": "+hasRemove.get()+", "+hasUpdate.get());
			}
			
			// A negative count means more closes than opens; it is logged and then handled like
			// zero.
			if(currentCount<0){
				if(trackSession){
					String msg = printSessionEvents();
					_logger.info("Unexpected counter "+currentCount+" in session "+sessionId+". Activitites:"+msg);
				} else {
					if(_logger.isDebugEnabled()){
						_logger.debug("Unexpected counter "+currentCount+" in session "+sessionId+". Session may already have been closed");
					}
				}
			}
			if (currentCount<=0) {
				if (_logger.isTraceEnabled()) {
					_logger.trace("Removing sessMgr from memory "+System.identityHashCode(this)+" for session ID "+sessionId+":"+lockHolderCounter+" which has the session object " + (session == null ? "NA" : String.valueOf(System.identityHashCode(session)))+": "+hasRemove.get()+", "+hasUpdate.get());
				}
				if(hasRemove.get()){
					// When a cache action triggered the close, the cache is already dropping the
					// entry, so only the manager state is removed here.
					if(action==null){
						if (_logger.isTraceEnabled()) {
							_logger.trace("Removing session from cache for session ID "+sessionId);
						}
						_sessionCache.remove(sessionId); //remove session cache only in close
					}
					
					_mgrMap.remove(sessionId);
					ReentrantLock mgrLock = _mgrLockMap.get(sessionId);
					if(mgrLock!=null){
						// Keeps the per-ID lock mapped while other threads wait on it, so they and
						// later callers still share one lock object.
						if(mgrLock.hasQueuedThreads()){
							_logger.warn("Session manager to be removed, while the lock is being used for session "+sessionId);
						} else {
							if (_logger.isTraceEnabled()) {
								_logger.trace("Removing lock in open for session ID "+sessionId);
							}
							_mgrLockMap.remove(sessionId);
						}
					} else {
						if (_logger.isDebugEnabled()) {
							_logger.debug("Session manager lock was already removed for session "+sessionId);
						}
					}
					ServiceAPIMonitorObject.getInstance().decreaseActiveSessionCount();
					if(trackSession){
						events.add(new SessionEvent("Closed session", sessionId, InteractSessionManager.this, session));
						if(_logger.isDebugEnabled()){
							String msg = printSessionEvents();
							_logger.debug("Closed session for "+sessionId + msg);
						}
					}
				} else if (session != null && hasUpdate.get()) {
					if (_logger.isTraceEnabled()) {
						_logger.trace("Updating session in cache for session ID "+sessionId);
					}
					_sessionCache.put(sessionId, session);
				}
				if(trackSession){events.add(new SessionEvent("Removing session manager", sessionId, InteractSessionManager.this, session));}
				// Releases the cache lock in both branches and resets the count, session and
				// holder, so a later open reloads the session; the two flags are not reset here.
				_lockManager.unlock(sessionId, lockHolder);
				
				lockHolderCounter.set(0);
				session = null;
				lockHolder = null;
			} 
		} finally {
			Performance.record(Performance.InteractSessionManager_close_End);
		}
	}

	/**
	 * Reads every cached session straight from the cache without taking any session or cache lock.
	 */
	public static List<IInteractSession> getAllSessionInstances() {
		List<String> allKeys = _sessionCache.getAllKeys();
		List<IInteractSession> allSessions = new ArrayList<IInteractSession>();
		for (String key : allKeys) {
			allSessions.add(_sessionCache.get(key));
		}
		return allSessions;
	}
	public static void notifyUnlock(String sessionId) {
		try{
			Performance.record(Performance.InteractSessionManager_notifyUnlock_Begin);
			_lockManager.notifyUnlock(sessionId); //notify me when it is unlocked
		} finally {
			Performance.record(Performance.InteractSessionManager_notifyUnlock_End);
		}
	}
	/**
	 * Reads the cache directly, bypassing the per-ID lock, the cache lock and the manager's flags,
	 * so a session marked removed but not yet closed is still returned.
	 */
	public static InteractSession getSessionWithoutLock(String sessionId) {
		return _sessionCache.get(sessionId);
	}
	
	public static InteractSessionManager getExistingSessionManager(String sessionId) {
		return _mgrMap.get(sessionId);
	}
}
