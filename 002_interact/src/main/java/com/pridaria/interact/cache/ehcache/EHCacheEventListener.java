package com.pridaria.interact.cache.ehcache;

import com.pridaria.interact.cache.CacheEventListenerUtil;
import com.pridaria.interact.cache.IInteractCache.CacheAction;
import com.pridaria.interact.eventhandler.eventpatterns.state.EventPatternStateManager;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternStatesForAudience;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.session.InteractSessionManager;
import com.pridaria.interact.session.SegmentationResultUtil;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

/**
 * This class is used to register as listener for events from the Interact
 * caches.  It cleans up session and pattern state for elements leaving the
 * cache, releases waiters on evicted locks and keeps segmentation results
 * up to date when sessions are put or updated
 */

public class EHCacheEventListener implements CacheEventListener
{
	/** Logger instance */
	private static InteractLogger _logger = InteractLogger.getLogger(EHCacheEventListener.class);
	
	/**
	 * Standard method for cleaning up associated state in open sessions to
	 * match the entries removed from the cache
	 * @param strCacheName - the name of the cache
	 * @param element - the cache element that was removed from the cache infrastructure
	 * @param eCacheAction - the action that was performed on the cache related
	 * 		to this element
	 */
	private void cleanupSession(
		final String strCacheName,
		final Element element,
		final CacheAction eCacheAction)
	{
		// Both key and value are read up front; each branch below type-checks them before casting,
		// so elements from other caches are ignored.
		Object oKey = element.getObjectKey();
		Object oValue = element.getObjectValue();
		
		// First cleanup states associated with the session/pattern
		if ("InteractCache".equals(strCacheName) &&
			oKey instanceof String &&
			(oValue == null || oValue instanceof InteractSession))
		{
			if (_logger.isDebugEnabled())
			{
				_logger.debug("Closing session " + oKey +
					" in cache due to action " + eCacheAction);
			}
			// Every action except REMOVE closes the session through the session manager; the
			// pattern state cleanup below runs for all actions.
			if (eCacheAction != CacheAction.REMOVE)
			{
				// The session manager is not asked to close the session
				// for a remove action
				InteractSessionManager.close((String)oKey, eCacheAction);
			}
			// oValue may be null here, as the condition above allows, so the cast yields a null
			// session and cleanupPatternState receives null for both the audience and the session
			// in that case.
			InteractSession session = (InteractSession)oValue;
			CacheEventListenerUtil.cleanupPatternState(null, session);
		}

		// Then remove the pattern state in the pattern state cache
		if ("PatternStateCache".equals(strCacheName) &&
			oKey instanceof IAudienceID &&
			(oValue == null || oValue instanceof PatternStatesForAudience))
		{
			// Only the audience key is passed; the stored value is not used, so a null value is
			// still cleaned up.
			CacheEventListenerUtil.cleanupPatternState((IAudienceID)oKey, null);
		}
	}

	/**
	 * This method is called when we are updating an element that already
	 * exists in the cache
	 */
	@Override
	public void notifyElementUpdated(Ehcache cache, Element element) throws CacheException
	{
		logCacheEvent(cache, element, "updated");
		// Updates and puts go through the same path, so an existing session replaced in the cache
		// refreshes the segmentation result the same way a new one does.
		updateSegmentationResult(cache, element);
	}

	/**
	 * This method is used to communicate whenever an element is evicted
	 * from the cache
	 */
	@Override
	public void notifyElementEvicted(Ehcache cache, Element element)
	{
		logCacheEvent(cache, element, "evicted");
		if ("InteractLockCache".equals(cache.getName()))
		{
			// Evicting a lock entry must wake threads waiting on that key; without this call they
			// would keep waiting for an unlock that never comes. The cast assumes lock keys in
			// this cache are Strings.
			InteractSessionManager.notifyUnlock((String)element.getKey());
		}
		else if ("PatternStateLockCache".equals(cache.getName()))
		{
			// Pattern state locks are keyed by audience ID, so the key is cast to IAudienceID
			// before waiters are released.
			EventPatternStateManager.notifyUnlock((IAudienceID)element.getKey());
		}
		// Runs for every cache, including the lock caches, since cleanupSession itself checks the
		// cache name and the key and value types.
		cleanupSession(cache.getName(), element, CacheAction.EVICT);
	}

	/**
	 * This method is used to communicate whenever an element expires from
	 * the cache (calls to {@link Ehcache#isExpired(Element)} would return true)
	 */
	@Override
	public void notifyElementExpired(Ehcache cache, Element element)
	{
		logCacheEvent(cache, element, "expired");
		cleanupSession(cache.getName(), element, CacheAction.EXPIRE);
	}

	/**
	 * This method is used to communicate whenever an element is removed
	 * from the cache
	 */
	@Override
	public void notifyElementRemoved(Ehcache cache, Element element) throws CacheException
	{
		logCacheEvent(cache, element, "removed");
		cleanupSession(cache.getName(), element, CacheAction.REMOVE);
	}

	/**
	 * This method is used to communicate whenever an element is inserted
	 * into the cache
	 */
	@Override
	public void notifyElementPut(Ehcache cache, Element element)
			throws CacheException
	{
		logCacheEvent(cache, element, "put");
		updateSegmentationResult(cache, element);
	}
	
	/**
	 * Standard method for updating the segmentation results if the
	 * cache is updated
	 * @param cache - the cache that the session is being placed into
	 * @param element - the element in the cache
	 */
	private void updateSegmentationResult(
		final Ehcache cache,
		final Element element)
	{
		Object oKey = element.getObjectKey();
		Object oValue = element.getObjectValue();

		// Only sessions in the Interact cache are of interest
		if (!"InteractCache".equals(cache.getName()) ||
			!(oKey instanceof String) ||
			!(oValue instanceof InteractSession))
		{
			// A null value is ignored here, unlike in cleanupSession, because instanceof is false
			// for null.
			return;
		}
		
		// At this point, if the segmentation result is listening it should
		// now be updated
		SegmentationResultUtil.getInstance().updated(
			(String)oKey,
			(InteractSession)oValue);
	}

	/**
	 * This method is reserved to notify if a removeAll happened, but our
	 * implementation does not use this capability
	 */
	@Override
	public void notifyRemoveAll(Ehcache cache)
	{
		// Intentionally left empty
	}

	/**
	 * This method must be implemented for cleanup, but is currently
	 * unimplemented as our implementation does not require this capability
	 */
	@Override
	public void dispose()
	{
		// Intentionally left empty
	}
	
	/**
	 * Cloning is not supported by this listener, so
	 * CloneNotSupportedException is always thrown.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Throwing keeps the cache from copying this listener, so one instance handles all events
		// of the cache it is registered on.
		throw new CloneNotSupportedException();
	}
	
	/**
	 * This is a helper method used to log whenever an action is performed
	 * on the cache.  This intentionally only does logging if logging is
	 * at debug - this allows minimal performance overhead if this logging
	 * is not needed 
	 * @param cache - the cache whose contents are being affected
	 * @param element - the element that was affected
	 * @param strAction - a String description of the action being performed
	 */
	private void logCacheEvent(
		final Ehcache cache,
		final Element element,
		final String strAction)
	{
		// This should be efficient by using isDebugEnabled
		if (!_logger.isDebugEnabled())
		{
			// Returns before reading the element so that no message strings are built when debug
			// logging is off.
			return;
		}
		
		Object oKey = element.getObjectKey();
		Object oValue = element.getObjectValue();
		
		// Now we know we need to log the event
		_logger.debug(
			"Action " + strAction + " was performed on cache " +
			cache.getName() +
			" with key " + String.valueOf(oKey) +
			" and value of " + String.valueOf(oValue));
	}
}
