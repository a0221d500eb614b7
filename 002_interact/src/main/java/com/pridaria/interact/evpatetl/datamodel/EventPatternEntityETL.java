/*
 * Event pattern entity carrying its pattern type, count weight and a set of items ordered by event
 * id.
 */
package com.pridaria.interact.evpatetl.datamodel;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class EventPatternEntityETL extends BasicIDEntityETL {
	/**
	 * Both settings stay at -1 until the builder sets them.
	 */
	private int patternType = -1;
	private int countWeight = -1;
	
	public int getCountWeight() {
		return countWeight;
	}

	public void setCountWeight(int countWeight) {
		this.countWeight = countWeight;
	}

	public int getPatternType() {
		return patternType;
	}

	public void setPatternType(int patternType) {
		this.patternType = patternType;
	}

	/**
	 * Items compare only by event id, so adding a second item for an event already present is
	 * ignored: event 7 with value 2, then event 7 with value 5, keeps value 2.
	 */
	private Set<EventPatternItemETL> eventItems = new TreeSet<EventPatternItemETL> (
			new Comparator<EventPatternItemETL>() {
				public int compare(EventPatternItemETL o1, EventPatternItemETL o2) {
					return Long.compare(o1.event.id, o2.event.id);
				}
			}) ;
	
	public EventPatternEntityETL(String name, long id, BasicIDEntityDetailsETL details) {
		super(name,id,details);
	}
	
	public Iterator<EventPatternItemETL> getEventItemsIterator(){
		return eventItems.iterator();
	}
	
	public int numberOfEventItems() {
		return eventItems.size();
	}
	
	public void addEventPatternItem(EventPatternItemETL evPatItem) {
		eventItems.add(evPatItem);
	}
}
