/*
 * Receives cache timeout and update callbacks and does nothing with either, since both bodies are
 * empty.
 */
package com.pridaria.interact.session;

import com.pridaria.interact.cache.CacheListener;

import java.io.Serializable;

public class InteractSessionTimeoutHandler implements CacheListener {

	@Override
	public void receiveCacheTimeout(Object id, Serializable expiredValue) {
	}

	@Override
	public void receiveUpdate(Object id, Serializable updatedValue) {
	}

}
