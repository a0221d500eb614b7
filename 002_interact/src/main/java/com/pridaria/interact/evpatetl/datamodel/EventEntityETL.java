/*
 * Registered event entity, adding nothing to the shared base fields.
 */
package com.pridaria.interact.evpatetl.datamodel;

public class EventEntityETL extends BasicIDEntityETL {
	public EventEntityETL(String name, long id, BasicIDEntityDetailsETL details) {
		super(name,id,details);
	}
}
