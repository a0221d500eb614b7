/*
 * Holds one reset definition of an event pattern: an id, a numeric reset type and the criteria
 * that trigger it. EventPatternResetAction and EventPatternResetManager read the type and criteria
 * to decide whether to reset a pattern state.
 */
package com.pridaria.interact.eventhandler.eventpatterns.state.reset;

/**
 * POJO to hold one event pattern reset definition for a single event pattern
 *
 */
public class EventPatternReset {
	private long resetId;
	/**
	 * Compared against EventPatternResetType.val(), which is the ordinal plus one: 1 inactivity, 2
	 * periodic, 3 event.
	 */
	private int resetType;
	private EventPatternResetCriteria criteria;
	
	public EventPatternReset() {}

	public EventPatternReset(long resetId, int resetType, EventPatternResetCriteria criteria) {
		this.resetId = resetId;
		this.resetType = resetType;
		this.criteria = criteria;
	}

	public void setResetId(long resetId) {
		this.resetId = resetId;
	}

	public long getResetId() {
		return resetId;
	}

	public void setResetType(int resetType) {
		this.resetType = resetType;
	}

	public int getResetType() {
		return resetType;
	}

	public void setCriteria(EventPatternResetCriteria criteria) {
		this.criteria = criteria;
	}

	public EventPatternResetCriteria getCriteria() {
		return criteria;
	}

	@Override
	public boolean equals(Object obj) {
		boolean res = false;
		if(this == obj) {
			res = true;
		}
		else if(obj == null || getClass() != obj.getClass()) {
			res = false;
		}
		else {
			EventPatternReset epr = (EventPatternReset)obj;
			// Criteria match when they are the same reference, including both null, or when
			// EventPatternResetCriteria.equals finds equal interval fields and event sets.
			if(resetId == epr.resetId &&
					resetType == epr.resetType &&
					(criteria == epr.criteria || criteria.equals(epr.criteria))) {
				res = true;
			}
		}
		return res;
	}
	
}
