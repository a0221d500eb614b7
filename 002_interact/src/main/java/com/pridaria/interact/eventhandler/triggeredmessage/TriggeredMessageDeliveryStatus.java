package com.pridaria.interact.eventhandler.triggeredmessage;

import java.util.HashMap;
import java.util.Map;

public enum TriggeredMessageDeliveryStatus {
	/**
	 * The codes are what get stored; changing one leaves rows already saved with the old code
	 * unreadable.
	 */
	NEW(1),
	BEING_DELIVERED(2),
	DELIVERED(3),
	TO_BE_REDELIVERED(4),
	FAILED(5);

	private final int code;
	
	/**
	 * Constructor
	 * 
	 * @param code
	 */
	TriggeredMessageDeliveryStatus(int code) {
		this.code = code;
	}
	
	/**
	 * Returns the code associated with this status
	 * 
	 * @return The code
	 */
	public int getCode() {
		return this.code;
	}
	
	private static final Map<Integer, TriggeredMessageDeliveryStatus> statusMap =
			new HashMap<Integer, TriggeredMessageDeliveryStatus>();
	
	/*
	 * Initializes the map that maps the codes to the objects
	 */
	static {
		// Built from values(), so a new constant is found by getStatusFromCode with no other
		// change.
		for (TriggeredMessageDeliveryStatus status : TriggeredMessageDeliveryStatus.values()) {
			statusMap.put(status.code, status);
		}
	}
	
	/**
	 * Returns the status with the specified code.
	 * 
	 * @param code The code associated with the status.
	 * @return The status with the specified code, or null if the code is unknown.
	 */
	public static TriggeredMessageDeliveryStatus getStatusFromCode(int code) {
		// An unknown code, such as 0 or 6, returns null rather than throwing.
		return statusMap.get(code);
	}

}
