/*
 * Common immutable base for registered entities, holding a name, an id and the shared channel and
 * category details.
 */
package com.pridaria.interact.evpatetl.datamodel;

public abstract class BasicIDEntityETL implements EntityETL {
	public final String name;
	public final long id;
	public final BasicIDEntityDetailsETL details;
	
	public BasicIDEntityETL(String name, long id, BasicIDEntityDetailsETL details) {
		this.name = name;
		this.id = id;
		this.details = details;
	}
	
}
