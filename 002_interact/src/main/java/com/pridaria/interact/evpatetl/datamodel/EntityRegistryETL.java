/*
 * Process-wide map from id to entity, shared by every caller through the single instance;
 * initialize() empties it.
 */
package com.pridaria.interact.evpatetl.datamodel;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds and keeps tracks of all the Entity instances discovered in tables.
 */
public final class EntityRegistryETL {
	public static final EntityRegistryETL instance = new EntityRegistryETL();
	
	private HashMap<Long,EntityETL> registry = new HashMap<Long,EntityETL>();
	
	private EntityRegistryETL() {
		
	}
	public void initialize(){
		registry.clear();
	}
	public EntityETL getEntityById(long id) {
		return registry.get(id);
	}
	
	public EntityETL registerEntity(long id, EntityETL entity) {
		// Replaces the entity under that id and returns the one previously held there, or null.
		return registry.put(id, entity);
	}

	public Iterator<EntityETL> getIterator(){
		// The map is a HashMap, so iteration order is unspecified.
		return registry.values().iterator();
	}
	
}
