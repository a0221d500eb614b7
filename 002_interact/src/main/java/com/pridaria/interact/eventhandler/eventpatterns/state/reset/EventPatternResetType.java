package com.pridaria.interact.eventhandler.eventpatterns.state.reset;

/*
 * Enum to easily identify reset type using numeric IDs instead of magic numbers
 */
public enum EventPatternResetType {
	INACTIVITY, PERIODIC, EVENT;
	
	int val() {
		// The IDs start at 1: INACTIVITY=1, PERIODIC=2, EVENT=3. Reordering the constants changes
		// the stored meaning of each ID.
		return this.ordinal() + 1;
	}

	
}
