/*
 * Models one event pattern from deployment data: its type, count weight, start and end times,
 * reset duration, enabled flag and constituent event items. Fields are set one by one after
 * construction; the item set is only added to here and is read back through an iterator or a
 * count.
 */
package com.pridaria.interact.patternetl.datamodel;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * 
 * 
 *         This class represents the event pattern based on the pattern
 *         information from the deployment Information
 */

public class EventPatternEntity extends BasicIDEntity {

	/**
	 * -1 marks a value not yet set; the data model builder also stores -1 for start or end time
	 * when the deployment date is null.
	 */
	private int patternType = -1;
	private int countWeight = -1;
	private long startTime = -1;
	private long endTime = -1;
	private long resetDuration = 0;
	private boolean isEnabled = true;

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
	 * A TreeSet ordered by the comparator below, so two items whose events have the same id
	 * compare as 0 and the later add is silently ignored.
	 */
	private Set<EventPatternItemETL> eventItems = new TreeSet<EventPatternItemETL>(
			new Comparator<EventPatternItemETL>() {
				@Override
				public int compare(EventPatternItemETL o1,
						EventPatternItemETL o2) {
					return (int) (o1.event.id - o2.event.id);
				}
			});

	public EventPatternEntity(String name, long id, BasicIDEntityDetails details) {
		super(name, id, details);
	}

	public Iterator<EventPatternItemETL> getEventItemsIterator() {
		return eventItems.iterator();
	}

	public int numberOfEventItems() {
		return eventItems.size();
	}

	public void addEventPatternItem(EventPatternItemETL evPatItem) {
		eventItems.add(evPatItem);
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getResetDuration() {
		return resetDuration;
	}

	public void setResetDuration(long resetDuration) {
		this.resetDuration = resetDuration;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
}
