/*
 * Exposes, through IgniteCacheStatsMBean, this node's primary and backup entry counts for one
 * cache. It also exposes the time and size of the loader/writer's last persistence round. The
 * object is grouped under the cache name, and the worker may be null when the cache has no writer.
 */
package com.pridaria.interact.cache.ignite;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.AbstractMonitorObject;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.cache.Cache;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CachePeekMode;

public class IgniteCacheStats<K, V> extends AbstractMonitorObject implements IgniteCacheStatsMBean {

	private static final InteractLogger _logger = InteractLogger.getLogger(IgniteCacheStats.class);

	private IgniteCache<K, V> rawCache;
	private ICacheLoaderWriter<K, V> worker;

	public IgniteCacheStats(IgniteCache<K, V> rawCache, ICacheLoaderWriter<K, V> worker) {
		super.setTypeName("Ignite Cache Statistics");
		super.setGroupName(rawCache.getName());

		this.rawCache = rawCache;
		this.worker = worker;
	}

	@Override
	public String getCacheName() {
		return rawCache.getName();
	}

	private int getSize(CachePeekMode peekMode) {
		// The count comes from localSize; the key scan below runs only at debug level and walks
		// every local entry of that mode.
		int size = rawCache.localSize(peekMode);
		if (_logger.isDebugEnabled()) {
			Iterable<Cache.Entry<K, V>> iter = rawCache.localEntries(peekMode);
			Set<K> localKeys = new HashSet<K>();
			for (Cache.Entry<K, V> e : iter) {
				localKeys.add(e.getKey());
			}
			_logger.debug("Keys with local " + peekMode + ": " + localKeys);
		}
		return size;		
	}

	@Override
	public int getLocalPrimaryCount() {
		return getSize(CachePeekMode.PRIMARY);
	}

	@Override
	public int getLocalBackupCount() {
		return getSize(CachePeekMode.BACKUP);
	}

	@Override
	public Date getLastPersistenceTime() {
		// Null when there is no worker or no round has run yet, since prevWriteTime stays 0 until
		// the first write.
		return worker != null && worker.getPrevWriteTime() != 0 ? new Date(worker.getPrevWriteTime()) : null;
	}

	@Override
	public int getLastPersistedCount() {
		return worker == null ? 0 : worker.getLastWriteCount();
	}

	@Override
	public void reset() {
		//nothing to reset
	}

}
