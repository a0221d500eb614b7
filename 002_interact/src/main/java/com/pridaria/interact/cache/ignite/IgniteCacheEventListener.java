/*
 * Reacts to Ignite cache events by turning the event type into a CacheAction and acting on a few
 * named caches. A put of an InteractSession into InteractCache refreshes the cached segmentation
 * result. Eviction, expiry and removal close sessions or release waiters on the lock caches. apply
 * returns true after every event, which keeps the listener subscribed.
 */
package com.pridaria.interact.cache.ignite;

import com.pridaria.interact.cache.IInteractCache;
import com.pridaria.interact.cache.IInteractCache.CacheAction;
import com.pridaria.interact.eventhandler.eventpatterns.state.EventPatternStateManager;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.session.InteractSessionManager;
import com.pridaria.interact.session.SegmentationResultUtil;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import org.apache.ignite.events.CacheEvent;
import org.apache.ignite.events.EventType;
import org.apache.ignite.lang.IgnitePredicate;

/**
 * EventListener for the ignite cache.
 *
 */
public class IgniteCacheEventListener implements IgnitePredicate<CacheEvent> {

	/**
	 * IgnitePredicate extends Serializable, so this class is serializable and carries a fixed
	 * version id.
	 */
	private static final long serialVersionUID = 5221538159113858512L;
	private static InteractLogger _logger = InteractLogger.getLogger(IgniteCacheEventListener.class);
	
	public IgniteCacheEventListener() {}

	@Override
	public boolean apply(CacheEvent evt) {
		
		String cacheName = evt.cacheName();
		int type = evt.type();
		Object key = evt.key();
		
		CacheAction action = getEventAction(type);
		if (_logger.isTraceEnabled()) {
			_logger.trace("Received event " + type +" (" + action + ") on key " + key + " in cache " + cacheName);
		}

		// Event types with no mapping are logged by their numeric id, since action is null for
		// them.
		logCacheEvent(cacheName, key, action == null ? Integer.toString(type) : action.name());

		// Event types with no mapping reach no handler.
		if (action != null) {
			switch(action) {
			case PUT:
			case PUT_IF_ABSENT:
				updateSegmentationResult(cacheName, key, evt.newValue());
				break;

			case EVICT:
			case EXPIRE:
			case REMOVE:
				cleanupSession(cacheName, key, evt.oldValue(), action);
				break;
				
			default:
				break;
			}
		}
		
		return true;
	}

	private CacheAction getEventAction(int type) {
		CacheAction action;
		
		switch(type) {
		case EventType.EVT_CACHE_OBJECT_PUT:
			action = CacheAction.PUT;
			break;
		case EventType.EVT_CACHE_ENTRY_EVICTED:
			action = CacheAction.EVICT;
			break;
		case EventType.EVT_CACHE_OBJECT_REMOVED:
			action = CacheAction.REMOVE;
			break;
		// Destroying an entry is handled the same as removing it, so it also reaches
		// cleanupSession.
		case EventType.EVT_CACHE_ENTRY_DESTROYED:
			action = CacheAction.REMOVE;
			break;
		case EventType.EVT_CACHE_OBJECT_EXPIRED:
			action = CacheAction.EXPIRE;
			break;
		// Every other event type gives null.
		default:
			action = null;
			break;
		}
		
		return action;
	}

	/**
	 * Cleanup session locks for session cache element that is evicted, removed, or expired
	 * @param cacheName
	 * @param id
	 * @param value not used
	 * @param action
	 */
	private void cleanupSession(String cacheName, Object id, Object value, CacheAction action) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Clean up element with key " + id + " in cache " + cacheName + " due to action " + action);
		}
		// Keys in InteractCache that are not Strings are ignored.
		if ("InteractCache".equals(cacheName) && id instanceof String) {
			// An explicit removal does not close the session; only eviction and expiry do.
			if (action != CacheAction.REMOVE) {
				InteractSessionManager.close((String)id, action);
			}
		} else if ("InteractLockCache".equals(cacheName)) {
			// Keys of InteractLockCache are cast to String and those of PatternStateLockCache to
			// IAudienceID. A key of another type throws ClassCastException out of apply.
			InteractSessionManager.notifyUnlock((String)id);
		} else if ("PatternStateLockCache".equals(cacheName)) {
			EventPatternStateManager.notifyUnlock((IAudienceID)id);
		}
	}

	/**
	 * Update cached segmentation result if cached InteractSession element has been updated or added into cache
	 * @param cacheName
	 * @param key
	 * @param value
	 */
	private void updateSegmentationResult(String cacheName, Object key, Object value) {
		if ("InteractCache".equals(cacheName) &&
				key instanceof String && value instanceof InteractSession) {
			// Values that are not an InteractSession, including a null new value, are skipped.
			SegmentationResultUtil.getInstance().updated((String)key, (InteractSession)value);
		}
	}

	private void logCacheEvent(String cacheName, Object key, String action) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Action " + action + " was performed on cache "
					+ cacheName + " with key " + String.valueOf(key));
		}
	}

}
