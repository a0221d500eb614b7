package com.pridaria.interact.eventhandler.eventpatterns.state.reset;

import com.pridaria.interact.util.MiscellaneousUtils;

import java.util.HashSet;

/**
 * POJO which holds all the criteria to reset an event pattern
 *
 */
public class EventPatternResetCriteria {
	
	// Type of reset interval (minute, hour, day or week)
	private char resetIntervalType;
	// Reset interval, counted in units of the reset interval type
	private int resetInterval;
	// Start time for a periodic reset in timestamp format
	private long startTime;
	// Event IDs in case of an event based reset type
	private HashSet<Long> events;
	
	/**
	 * Events may be null for non-event reset types; addEvent then throws.
	 */
	EventPatternResetCriteria(char resetIntervalType, int resetInterval, long startTime, HashSet<Long> events) {
		this.resetIntervalType = resetIntervalType;
		this.resetInterval = resetInterval;
		this.startTime = startTime;
		this.events = events;
	}
	
	void setResetIntervalType(char resetIntervalType) {
		this.resetIntervalType = resetIntervalType;
	}
	char getResetIntervalType() {
		return resetIntervalType;
	}
	
	void setResetInterval(int resetInterval) {
		this.resetInterval = resetInterval;
	}
	int getResetInterval() {
		return resetInterval;
	}
	
	void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	long getStartTime() {
		return startTime;
	}
	
	void addEvent(long eventId) {
		events.add(eventId);
	}
	void setEvents(HashSet<Long> events) {
		this.events = events;
	}
	HashSet<Long> getEvents() {
		return events;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean res = false;
		if (this == obj) {
			res = true;
		}
		else if(obj == null || getClass() != obj.getClass()) {
			res = false;
		}
		else {
			EventPatternResetCriteria criteria = (EventPatternResetCriteria)obj;
			if(resetIntervalType == criteria.resetIntervalType &&
					resetInterval == criteria.resetInterval &&
					startTime == criteria.startTime &&
					(events == criteria.events ||
						(events.size() == criteria.events.size() &&
								MiscellaneousUtils.areEqual(events, criteria.events)))) {
				res = true;
			}
		}
		return res;
	}
	
}
