package com.pridaria.interact.patternetl.datamodel;

/**
 * 
 * This class represents a Constituent event of pattern
 * 
 */

public class EventEntity extends BasicIDEntity {

	public EventEntity(String name, long id, BasicIDEntityDetails details) {
		super(name, id, details);
	}
}
