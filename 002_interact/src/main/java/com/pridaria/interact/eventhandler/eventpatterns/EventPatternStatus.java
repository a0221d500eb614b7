package com.pridaria.interact.eventhandler.eventpatterns;

/**
 * Defines the status of an event pattern. The status is a characteristic of a pattern in the 
 * context of an event. Therefore the status, unlike the maintained EventPatternState, is a 
 * transient object.
 */
public enum EventPatternStatus {
	/**
	 * Indicates that a pattern's conditions have been met
	 */
	CONDITION_MET (1, true),
	
	/**
	 * Indicates that a pattern's conditions have not been met
	 */
	CONDITION_NOT_MET (0, true),
	
	/**
	 * Indicates that a pattern is expired and that its state has to be discarded before
	 * further evaluation.
	 */
	EXPIRED (-1, false),
	
	/**
	 * Indicates that is pattern is disabled and therefore should not be evaluated.
	 */
	DISABLED (-2, false),
	
	/**
	 * Indicates that this pattern is in the future and that its state, if any, should be discarded 
	 * before further evaluation.
	 */
	FUTURE (-3, false);
	
	
	/**
	 * Stored as a byte for persistence; every constant fits the range -3 to 1.
	 */
	private final byte numericValue;
	private final boolean active;
	
	private EventPatternStatus(int numericValue, boolean active) {
		this.numericValue = (byte)numericValue;
		this.active = active;
	}
	
	/**
	 * Returns the value for database persistence
	 * @return A numeric representing of this status used for database persistence
	 */
	public byte getNumericValue() {
		return numericValue;
	}
	
	/**
	 * 
	 * @return True if the pattern is evaluable using the associated state; otherwise the state in the 
	 * 		   context needs to be discarded or the evaluation method cannot be executed.
	 */
	public boolean isActive() {
		// Only CONDITION_MET and CONDITION_NOT_MET are active; the other three require discarding
		// or skipping the state.
		return active;
	}
	
	/**
	 * 
	 * @param value Numeric value representing the status in the way it was saved to a persistence mechanism
	 * @return The matching instance of {@link EventPatternStatus} or <code>null</code> if no match was found
	 */
	public static EventPatternStatus getStatus(byte value) {
		EventPatternStatus status;
		
		// Must mirror the constructor values; an unknown stored byte yields null, so callers must
		// handle it.
		switch (value) {
			case -3:
				status = FUTURE;
				break;
			case -2:
				status = DISABLED;
				break;
			case -1:
				status = EXPIRED;
				break;
			case 0:
				status = CONDITION_NOT_MET;
				break;
			case 1:
				status = CONDITION_MET;
				break;
			default:
				status = null;
		}
		
		return status;
	}
}
