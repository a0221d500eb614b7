/*
 * Pairs a registered event with the item value a pattern assigns it.
 */
package com.pridaria.interact.evpatetl.datamodel;

public class EventPatternItemETL {
	public final EventEntityETL event;
	public final int value;
	
	EventPatternItemETL(EventEntityETL event,int value) {
		
		this.event = event;
		this.value = value;
	}
}
