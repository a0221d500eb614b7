package com.pridaria.interact.eventhandler.eventpatterns.state.reset;

import java.util.HashMap;
import java.util.Map;

/*
 * Enum to easily identify the reset interval type
 * using the key, instead of magic numbers
 */
public enum EventPatternResetIntervalType {
	/**
	 * The characters are the keys stored in reset criteria. fromKey returns null for any other
	 * character.
	 */
	MINUTE('m'), HOUR('h'), DAY('d'), WEEK('w');
	
	private static Map<Character, EventPatternResetIntervalType> map =
			new HashMap<Character, EventPatternResetIntervalType>();
	static {
		for (EventPatternResetIntervalType e: values()) {
			map.put(e.val(), e);
		}
	}
	
	static EventPatternResetIntervalType fromKey(char key) {
		return map.get(key);
	}
	
	private char val;
	
	EventPatternResetIntervalType(char val) {
		this.val = val;
	}
	
	char val() {
		return val;
	}
}
