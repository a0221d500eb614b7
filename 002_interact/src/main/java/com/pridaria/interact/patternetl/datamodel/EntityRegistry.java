package com.pridaria.interact.patternetl.datamodel;

import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 
 *
 * This class holds an in-memory model of the patterns   definitions per IC id. And others
 *
 */

public final class EntityRegistry {

	/**
	 * Single shared registry; initialize() empties it between runs.
	 */
	public static final EntityRegistry instance = new EntityRegistry();

	// ICId, EntityId - HashMap with the Entity id as key and Basicentity
	// (patternEntity or Event entity)
	private ConcurrentHashMap<Long, HashMap<Long, BasicIDEntity>> icIdByEntityRegistry = new ConcurrentHashMap<Long, HashMap<Long, BasicIDEntity>>();
	// Map used to register the pattern to the update time of the pattern state
	private ConcurrentHashMap<Long, Long> patUpdateTimeMap = new ConcurrentHashMap<Long, Long>();
	private ConcurrentHashMap<String, DepAudienceLevel> audienceLevelMap = new ConcurrentHashMap<String, DepAudienceLevel>();
	private ConcurrentHashMap<String, String> audLevelToPatStatTableMap = new ConcurrentHashMap<String, String>();
	private ConcurrentLinkedQueue<String> rtTempTables = new ConcurrentLinkedQueue<String>();
	// IDs of ICs that were undeployed
	private ConcurrentLinkedQueue<Long> unDeployedICs = new ConcurrentLinkedQueue<Long>();
	private ConcurrentLinkedQueue<Long> deletedPatterns = new ConcurrentLinkedQueue<Long>();
	private ConcurrentLinkedQueue<Long> enabledPatterns = new ConcurrentLinkedQueue<Long>();
	private ConcurrentLinkedQueue<Long> expirationChangedPatterns = new ConcurrentLinkedQueue<Long>();
	
	private long lastSucessfulETLRunTime = 0 ; // from the last successful run of the ETL
	
	private boolean patternStateTableEmpty=false;

	
	final Object lock = new Object();

	/**
	 * Clears all registered state, including the enabled and expiration-changed pattern queues.
	 */
	public void initialize() {
		icIdByEntityRegistry.clear();
		patUpdateTimeMap.clear();
		audienceLevelMap.clear();
		audLevelToPatStatTableMap.clear();
		rtTempTables.clear();
		unDeployedICs.clear();
                deletedPatterns.clear();
                enabledPatterns.clear();
                expirationChangedPatterns.clear();
                lastSucessfulETLRunTime = 0;
                patternStateTableEmpty =false;

	}

        /**
         * Get an entity by id from the In memory representation, searching all ICs
         */

	public BasicIDEntity getEntityById(long id) {
		
		// Scans every IC in turn and returns the first match, so an id registered under two ICs
		// resolves to whichever IC the enumeration reaches first.
		Enumeration<Long> keys = icIdByEntityRegistry.keys();
		
		while (keys.hasMoreElements()) {
			// The per-IC map is a plain HashMap; only the outer map is concurrent.
			HashMap<Long, BasicIDEntity> registry = icIdByEntityRegistry.get(keys.nextElement());
			BasicIDEntity entity;
			synchronized (registry) {
				entity = registry.get(id);
			}
			if (entity != null) {
				return entity;
			}
		}
		return null;
	}

	public BasicIDEntity getEntityById(long icID, long id) {
		HashMap<Long, BasicIDEntity> registry =  icIdByEntityRegistry.get(icID) ;
		if (registry == null) {
			return null;
		}
		synchronized (registry) {
			return registry.get(id);
		}
	}

        /**
         * Register the entity under the IC of its details; returns the entity it replaced, if any
         */
	public Entity registerEntity(long id, BasicIDEntity entity) {
		// Double-checked creation: the second lookup inside the lock stops two threads from each
		// installing a fresh map for the same IC and losing entries.
		HashMap<Long, BasicIDEntity> registry = icIdByEntityRegistry
				.get(entity.details.ICId);
		if (registry == null) {
			synchronized (lock) {
				registry = icIdByEntityRegistry.get(entity.details.ICId);
				if (registry == null) {
					registry = new HashMap<Long, BasicIDEntity>();
					icIdByEntityRegistry.put(entity.details.ICId, registry);

				}
			}
		}
		// The put runs under the per-IC map's own monitor, as the non-concurrent HashMap needs.
		synchronized (registry) {
			return registry.put(id, entity);
		}
	}
	
	public Iterator<BasicIDEntity> getIterator(long icId){
		HashMap<Long, BasicIDEntity> registry =  icIdByEntityRegistry.get(icId) ;
		// Returns null, not an empty iterator, for an unknown IC.
		return registry!=null ? registry.values().iterator():null;
	}

	public Iterator<Long> getICIterator(){
		return icIdByEntityRegistry.keySet().iterator();
	}
	
	public boolean isValidICId(long icId){
		return icIdByEntityRegistry.containsKey(icId);
	}

	/**
	 * Register all the patterns found in the pattern state table against their
	 * last update time
	 */
	public void registerPatUpdateTime(long patternID, long updateTime) {
		patUpdateTimeMap.put(patternID, updateTime);
	}

        /**
         * Find the update time : last process
         */
	public long getPatUpdateTime(long patternID) {
		Long updateTime = patUpdateTimeMap.get(patternID);
		// An unregistered pattern reports 0.
		return (updateTime != null) ? updateTime : 0;
	}
        /**
         * From Deployment data model
         */
	public void registerAudienceLevel(DepAudienceLevel audLevel) {
		// Keys are trimmed and upper-cased so lookups ignore case and surrounding spaces; a null
		// name throws.
		audienceLevelMap.put(audLevel.getAudienceName().trim().toUpperCase(),
				audLevel);
	}

        /*
         * Get the Audience level
         */
	public DepAudienceLevel getAudienceLevel(String audLevelName) {
		// Same normalisation as registration, so " abc" and "ABC" find the same level.
		audLevelName = audLevelName.trim().toUpperCase();
		return audienceLevelMap.get(audLevelName);
	}
        /*
         * get the Iterator for the audience level.
         */
	public Iterator<DepAudienceLevel> getAudLevelIterator() {
		return audienceLevelMap.values().iterator();
	}

    public long getLastSucessfulETLRunTime() {
        return lastSucessfulETLRunTime;
    }

    public void setLastSucessfulETLRunTime(long lastSucessfulETLRunTime) {
        this.lastSucessfulETLRunTime = lastSucessfulETLRunTime;
    }

	public void setAudLevelToPatStateTable(String audLevelName, String tableName) {
		audLevelName = audLevelName.trim().toUpperCase();
		audLevelToPatStatTableMap.put(audLevelName, tableName);
	}

	public String getPatStateTable(String audLevelName) {
		audLevelName = audLevelName.trim().toUpperCase();
		return audLevelToPatStatTableMap.get(audLevelName);
	}

	public void addRTTempTable(String tableName) {
		rtTempTables.add(tableName);
	}

	public Iterator<String> getRTTempTablesIterator() {
		return rtTempTables.iterator();
	}

	public void addUndeployedIC(long ICId) {
		unDeployedICs.add(ICId);
	}

	public void addUndeployedIC(Collection<Long> ICIds) {
		unDeployedICs.addAll(ICIds);
	}

	public Iterator<Long> getUnDepolyedICsIterator() {
		return unDeployedICs.iterator();
	}

	public void addDeletedPattern(long patternID) {
		deletedPatterns.add(patternID);
	}

	public Iterator<Long> getDeletedPatternsIterator() {
		return deletedPatterns.iterator();
	}

    public boolean isPatternStateTableEmpty() {
        return patternStateTableEmpty;
    }

    public void setPatternStateTableEmpty(boolean patternStateTableEmpty) {
        this.patternStateTableEmpty = patternStateTableEmpty;
    }

    public void addEnabledPattern(long patternID) {
		enabledPatterns.add(patternID);
	}

	// Patterns which are just enabled again after being disabled

	public Iterator<Long> getEnabledPatternsIterator() {
		return enabledPatterns.iterator();
	}

	public void addExpirationExtendedPattern(long patternID) {
		expirationChangedPatterns.add(patternID);
	}

	public Iterator<Long> getExpirationExtendedPatternsIterator() {
		return expirationChangedPatterns.iterator();
	}

	/**
	 * Returns -1 when no IC holds the id.
	 */
	public long getICIdFromEntityID(long id){
		BasicIDEntity idEntity=getEntityById(id);
		if(idEntity!=null){
			return idEntity.details.ICId;
		}
		else{
			return -1;
		}
	}

}
