package com.pridaria.interact.session;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.MiscellaneousUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton utility class used by segmentation threads to 
 * pause for a short duration until the flowchart has finished execution
 */
public class SegmentationResultUtil {

	private static final InteractLogger _logger = InteractLogger.getLogger(SegmentationResultUtil.class);

	/**
	 * Created eagerly at class load, so every caller shares one waiting queue.
	 */
	private static SegmentationResultUtil _instance = new SegmentationResultUtil();
	/**
	 * Session id to the number of threads waiting on it; the counter object itself is the monitor
	 * that waiters block on and updated() notifies.
	 */
	private final ConcurrentHashMap<String, AtomicInteger> waitingQueue = new ConcurrentHashMap<String, AtomicInteger>();

	/**
	 * Get the instance of the object
	 * 
	 * @return {@link SegmentationResultUtil} object
	 */
	public static SegmentationResultUtil getInstance() {
		return _instance;
	}

	/**
	 * Private constructor
	 */
	private SegmentationResultUtil() {
		super();
	}

	/**
	 * Notification that the session has updated
	 * 
	 * @param sessionId {@link String} object containing the session id for the session that was updated
	 * @param session {@link InteractSession} object, may be null as in the session was removed from cache
	 */
	public void updated(String sessionId, InteractSession session) {
		// A null session counts as finished too, so waiters are woken when the session leaves the
		// cache.
		if (session == null || !session.isFlowchartRunning()) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Session " + sessionId + " updated with finished flowchart execution");			
			}
			AtomicInteger obj = waitingQueue.get(sessionId);
			if (obj != null) { // thread(s) for the given session are waiting
				if (_logger.isDebugEnabled()) {
					_logger.debug("Some threads are waiting for session " + sessionId + " flowchart to finish, notifyAll");			
				}
				synchronized (obj) {
					obj.notifyAll();
				}
			}
		}
	}
	
	/**
	 * Make the thread wait and yield the cycles for a maximum duration till the session has been updated (or it has not expired)
	 * 
	 * @param sessionId {@link String} object representing the session id for which thread is waiting
	 * @param timeOut Length of time to wait in milliseconds, 0 signifying infinitely
	 * @return boolean isFlowchartCompleted
	 */
	public boolean waitForUpdate(String sessionId, long timeOut) {

		long startTime = System.currentTimeMillis();
		long currentTimeout = timeOut;
		boolean isFlowchartCompleted = false;
		// Set false once time runs out or the thread is interrupted; the loop still re-checks the
		// session once more before returning.
		boolean doWeStillHaveTimeToWait = true; //to deal with spurious wakeups
		
		AtomicInteger obj = null;
		boolean counted = false; //whether this thread has been counted as a waiter
		while (true) {
			InteractSession session = null;
			// The session is read under the manager lock and the lock is released at once, so this
			// thread never holds it while waiting.
			InteractSessionManager sessMgr = InteractSessionManager.open(sessionId);
			
			if (sessMgr == null) { //cannot proceed
				_logger.error("Unable to get the lock for retrieving segmentation status");
				return false;
			}

			try {
				session = sessMgr.getSession();
			}
			finally {
				InteractSessionManager.close(sessionId);
			}
			
			if (session == null) { //The session has been removed from the cache
				if (obj != null) { //this thread was counted as a waiter
					releaseWaiter(sessionId, obj);
				}
				_logger.info("Session " + sessionId + " does not exist - may have been removed from cache");			
				return isFlowchartCompleted;
			}
			
			// obj is null on the first pass, so nothing is decremented before this thread has
			// registered as a waiter.
			isFlowchartCompleted = checkFlowchartAndCleanup(session, obj);
			if (isFlowchartCompleted || !doWeStillHaveTimeToWait) { //nope, no reason to continue
				if (!isFlowchartCompleted && obj != null) { //giving up, no longer a waiter
					releaseWaiter(sessionId, obj);
				}
				return isFlowchartCompleted;
			}
			
			if (_logger.isDebugEnabled()) {
				_logger.debug("Waiting for flowchart to complete for session:" + session);			
			}
			try {				
				//get or create the waiting counter for the session id concerned
				obj = MiscellaneousUtils.putAndGetFromConcurrentMap(waitingQueue, sessionId, new AtomicInteger(0));
				
				synchronized (obj) {
					// Checked again while holding the monitor: a notifyAll sent between the first
					// check and the wait would otherwise be missed.
					isFlowchartCompleted = checkFlowchartAndCleanup(session, counted ? obj : null);
					
					if (isFlowchartCompleted) { //yes, no race condition 
						return isFlowchartCompleted;
					}
					// Counts this thread as a waiter once, before its first wait; the count is
					// given back when it stops waiting.
					if (!counted) {
						obj.incrementAndGet();
						counted = true;
					}
					// A timeout of 0 waits until notified, with no time limit.
					obj.wait(currentTimeout);
				}
				
				//determine the time yet to wait
				long elapsed = System.currentTimeMillis() - startTime;
				
				// Example: timeOut 1000 and 300 ms elapsed leaves 700; since elapsed is total
				// time, later passes subtract it from an already reduced value.
				if (currentTimeout > elapsed) { //still we have some time left to wait
					currentTimeout -= elapsed;
				}
				else { //no, giving up
					if (_logger.isDebugEnabled()) {
						_logger.debug(session.getId(), "Giving up waiting for flowchart to finish due to timeout:" + session.getId());
					}
					doWeStillHaveTimeToWait = false; //we wont wait anymore					
				}
			} catch (InterruptedException e) {
				_logger.warn("Received an unexpected Interrupted Exception while waiting for segmentation to finish for session id " + session.getId(), e);
				doWeStillHaveTimeToWait = false; //we wont wait anymore
			}			
		}		
	}
	
	/**
	 * Helper method to give back a waiter count and remove the counter when it reaches 0
	 */
	private void releaseWaiter(String sessionId, AtomicInteger waitingCounter) {
		synchronized (waitingCounter) {
			if (waitingCounter.decrementAndGet() == 0) {
				waitingQueue.remove(sessionId);
			}
		}
	}

	/**
	 * Helper method to check for flowchart completion and remove the counter
	 */
	private boolean checkFlowchartAndCleanup(InteractSession session, AtomicInteger waitingCounter) {
		boolean isFlowchartCompleted = false;
		
		if (session == null || !session.isFlowchartRunning()) { //yes, flowchart is over
			isFlowchartCompleted = true;
			
			if (_logger.isDebugEnabled()) {
				_logger.debug("Session " + session.getId() + " finished flowchart execution");
			}
			if (waitingCounter != null) {
				synchronized (waitingCounter) {	
					// The thread that brings the count to 0 removes the entry, so the map does not
					// keep one counter per finished session.
					int threadsWaiting = waitingCounter.decrementAndGet(); //last one turns off the lights
					if (threadsWaiting == 0) { //dont leave stale entry in the map
						waitingQueue.remove(session.getId());
					}
				}
			}
		}
		
		return isFlowchartCompleted;
	}
}
