/*
 * Lets EHCache configuration obtain event listeners: each factory call returns a new
 * EHCacheEventListener, and the supplied properties are not read.
 */
package com.pridaria.interact.cache.ehcache;

import java.util.Properties;

import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.CacheEventListenerFactory;

public class EHCacheEventListenerFactory extends CacheEventListenerFactory {

	@Override
	public CacheEventListener createCacheEventListener(Properties arg0) {
		return new EHCacheEventListener();
	}
}
