package com.pridaria.interact.runtime;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * A class that wraps map objects holding the deployment caches, so they can be searched for by ic name and id
 */
public class DeploymentCacheMap {

    // Map key:icID, val:DeploymentCache
    private Map<Long, DeploymentCache> _cacheMap = new Hashtable<Long, DeploymentCache>();

    // Map key:icName, val:icId
    private Map<String, Long> _icNameToIDMap = new Hashtable<String, Long>();

    /**
     * A plain HashSet, unlike the two Hashtables. getICIds exposes a live, read-only view of it,
     * which changes as channels are added or removed.
     */
    private Set<Long> _icIDs = new HashSet<Long>();

    /**
     * Put a new <code>DeploymentCache</code> into the map
     */
    public void put(long icID, DeploymentCache cache) {
        String oldNameToRemove = null;
        DeploymentCache preExistingCache = _cacheMap.get(icID);
        // Check to see if there is an existing deployment cache with this id
        if (preExistingCache != null) {
            // Names are compared trimmed and without regard to case. The old name key is removed
            // only when the name actually changed, after the new key has been added.
            if (!preExistingCache.getIC().getName().trim().equalsIgnoreCase(cache.getIC().getName().trim())) {
                oldNameToRemove = preExistingCache.getIC().getName().trim().toUpperCase();
            }
        }
        _icNameToIDMap.put(cache.getIC().getName().trim().toUpperCase(), icID);
        _cacheMap.put(icID, cache);
        _icIDs.add(icID);

        if (oldNameToRemove != null) {
            _icNameToIDMap.remove(oldNameToRemove);
        }
    }

    /**
     * Remove a <code>DeploymentCache</code> and it's associated entry from the Map
     */
    public void remove(long icID) {
        DeploymentCache cache = _cacheMap.remove(icID);
        if (cache != null) {
            // The name key is rebuilt from the cache that was removed, so it matches the key that
            // put stored.
            _icNameToIDMap.remove(cache.getIC().getName().trim().toUpperCase());
        }
        _icIDs.remove(icID);
    }

    /**
     * Get a <code>DeploymentCache</code> from the Map by icID
     * 
     * @return maybe null if one couldn't be found
     */
    public DeploymentCache get(long icID) {
        return _cacheMap.get(icID);
    }

    /**
     * Get a <code>DeploymentCache</code> from the Map by ic name
     * 
     * @return maybe null if one couldn't be found
     */
    public DeploymentCache get(String icName) {
        // Names are normalized the same way as in put, by trimming and converting to upper case. A
        // null name throws here.
        Long icId = _icNameToIDMap.get(icName.trim().toUpperCase());
        if (icId == null) {
            return null;
        }
        return _cacheMap.get(icId);
    }

    public Set<Long> getICIds() {
        return Collections.unmodifiableSet(_icIDs);
    }

}
