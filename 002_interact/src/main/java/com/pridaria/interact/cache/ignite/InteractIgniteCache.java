/*
 * Adapts an IgniteCache to IInteractCache, dispatching each CacheAction in performAction to the
 * matching Ignite call. When a backing writer is supplied, it starts a CacheLoaderWriter thread,
 * notifies it on inserts and asks it to load values missing from the cache. A stats MBean is
 * registered for every instance, with or without a worker. shutdown stops the worker and the
 * default Ignite node.
 */
package com.pridaria.interact.cache.ignite;

import com.pridaria.interact.cache.IInteractCache;
import com.pridaria.interact.cache.loaderwriter.IInteractCacheLoaderWriter;
import com.pridaria.interact.exceptions.MonitoringException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringService;
import com.pridaria.interact.session.AudienceIdV2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.cache.Cache;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;

public class InteractIgniteCache<K, V extends Serializable> implements IInteractCache<K, V> {

	private static final InteractLogger _logger = InteractLogger.getLogger(InteractIgniteCache.class);

	private final CacheType type;
	private IgniteCache<K, V> rawCache;
	/**
	 * Null when no writer was given; every use checks for null first.
	 */
	private ICacheLoaderWriter<K, V> worker;


	public InteractIgniteCache(Ignite ignite, IgniteCache<K, V> rawCache, CacheType type, IInteractCacheLoaderWriter<K, V> writer, int interval, int threshold) {
		super();
		this.rawCache = rawCache;
		this.type = type;
		if (writer != null) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Starting loader/writer with write interval " + interval + " and threshold " + threshold + " for " + type + " cache " + rawCache.getName());
			}
			// The periodic snapshot writer is used, so worker.write below has no effect and
			// entries are persisted on its interval.
			worker = new CacheLoaderWriter<K, V>(ignite, rawCache, writer, interval, threshold);
			worker.start();
		}
		
		//register MBean
		IgniteCacheStats<K, V> mbean = new IgniteCacheStats<K, V>(rawCache, worker);
		
		try {
			MonitoringService.getInstance().register(mbean);
		} catch (MonitoringException e) {
			// A failed registration is only logged; the cache still works.
			_logger.error("Error registering MBean for cache " + rawCache.getName(), e);
		}
	}

	@Override
	public String getName() {
		return rawCache.getName();
	}

	@Override
	public CacheType getType() { return type; }

	@Override
	public Object performAction(CacheAction action, K id, V value) {
		if (_logger.isTraceEnabled()) {
			_logger.trace("Performing action " + action.name() + " on " + type + " cache " + rawCache.getName() + " for key " + id);
		}

		Object retValue = null;
		// Any exception below is logged and swallowed, so the caller gets whatever retValue held,
		// which is null for a failed read.
		try {
			switch(action) {
			case PUT:
				rawCache.put(id, value);
				if (worker != null) {
					worker.write(id, value);
				}
				break;

			case PUT_IF_ABSENT:
				// Returns the given value when it was inserted, otherwise the value already in the
				// cache; the worker is notified only when the value was inserted.
				boolean inserted = rawCache.putIfAbsent(id, value);
				retValue = inserted ? value : rawCache.get(id);
				if (worker != null && inserted) {
					worker.write(id, value);
				}
				break;

			case GET:
			// Both get actions read through: on a miss the worker loads the value from the backend
			// and the result is cached. With no worker, or nothing found, null is returned.
			case GET_WITH_LOADER:
				retValue = rawCache.get(id);
				if (retValue == null && worker != null) {
					if (_logger.isTraceEnabled()) {
						_logger.trace("Element does not exist in " + type + " cache " + rawCache.getName() + " for key " + id + ". Trying loading it");
					}
					V loadedVal = worker.load(id);
					if (loadedVal != null) {
						//cache
						if (_logger.isTraceEnabled()) {
							_logger.trace("Element exists in backend store for key " + id + ". Putting into cache");
						}
						rawCache.put(id, loadedVal);
						retValue = loadedVal;
					}
				}
				break;
			case GET_SILENTLY:
				//This is a bit murky, as the ID object can be manipulated.
				boolean inCache = rawCache.containsKey(id);
				if (!inCache && id instanceof AudienceIdV2) {
					//try the reverse instance variable to see if we have it (e.g. AudienceIdV2 loadedFromProfile flag)
					((AudienceIdV2)id).setLoadedFromProfile(!((AudienceIdV2)id).isLoadedFromProfile());
					inCache = rawCache.containsKey(id);			
					// When the key is found under the flipped flag, the caller's key object stays
					// flipped; only a second miss restores it. Example: a missing key with the
					// flag false is flipped to true, and if found there the id keeps true.
					if (!inCache) {
						((AudienceIdV2)id).setLoadedFromProfile(!((AudienceIdV2)id).isLoadedFromProfile());
					}
				}
				// Unlike GET, a miss never calls the loader.
				retValue = inCache ? rawCache.get(id) : null;
				break;
				
			case REMOVE:
				// The worker is not told of removals or clears.
				rawCache.remove(id);
				break;
			case CLEAR:
				rawCache.clear();
				break;
			case GET_ALL_KEYS:
				retValue = listCacheKeys();
				break;
			default:
				_logger.info("Unsupported action " + action + " in " + type +" cache " + rawCache.getName());
				break;
			}
		} catch(Exception e) {
			_logger.warn("Error while performing action " + action.name() + " against cache " + rawCache.getName() + " with key " 
					+ String.valueOf(id) + ", and value " + String.valueOf(value), e);
		}
		return retValue;
	}

	private List<K> listCacheKeys() {
		// Walks every entry through the cache iterator; a null or closed cache yields an immutable
		// empty list.
		if (rawCache != null && !rawCache.isClosed()) {
			List<K> keys = new ArrayList<K>();
			Iterator<Cache.Entry<K, V>> iterator = rawCache.iterator();
			while (iterator.hasNext()) {
				Cache.Entry<K, V> e = iterator.next();
				K key = e.getKey();
				keys.add(key);
			}
			if (_logger.isDebugEnabled()) {
				_logger.debug("Keys in cache " + rawCache.getName() + ": " + keys);
			}
			return keys;
		}
		return Collections.emptyList();
	}

	@Override
	public void shutdown() {
		// Ignition.stop(false) stops the default Ignite instance without cancelling running jobs,
		// and only when a worker exists. Nulling the worker makes a repeat call a no-op.
		if (worker != null) {
			worker.shutdown();
			Ignition.stop(false);
			worker = null;
		}
	}

}
