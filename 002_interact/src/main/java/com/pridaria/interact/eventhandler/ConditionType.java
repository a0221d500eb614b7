package com.pridaria.interact.eventhandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines the various types of conditions supported in the event pattern conditional model.
 * 
 *
 */
public enum ConditionType 
{
	
	/** A simple condition is based on specified parameter values that are matched with actual values */
	SIMPLE_CONDITION(1),
	
	/** An offer condition is based on previously served offer attributes */
	OFFER_CONDITION(2);
	
	// A static map that is used to represent all enum values along with their associated types
	private static Map<Integer, ConditionType> memberMap;
	
	// Private members
	private final int id;
	
	// Initializes the value map
	static
	{
		// Filled once when the class loads; every later lookup only reads it. The ids are
		// distinct, so no member overwrites another.
		memberMap = new HashMap<Integer, ConditionType>();
		ConditionType[] allMembers = ConditionType.values();
		
		for ( ConditionType type : allMembers)
			memberMap.put(type.getId(),type);
	}
	
	ConditionType(int id) { this.id = id; }
	
	public int getId() { return id; }
	
	/**
	 * Returns null for an id that matches no member, so callers must check the result before use.
	 */
	public static ConditionType getEventType(int typeId) { return memberMap.get(typeId);} 
}
