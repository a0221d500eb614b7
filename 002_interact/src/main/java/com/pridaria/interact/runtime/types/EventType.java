/*
 * Lists the event types, each with an integer id and a system-defined flag; a map built once when
 * the class loads backs the lookup by id.
 */
package com.pridaria.interact.runtime.types;

import java.util.HashMap;
import java.util.Map;

public enum EventType {
	Undefined(0, false),
	Other(1, false),
	GetOffer(2, true), 
	StartSession(3, true),
	EndSession(4, true), 
	SetAudience(5, true), 
	GetProfile(6, true),
	SetDebug(7, true),
	Pattern(8, false),
	GetOfferForMultiIPs(9, true),
	PostEvent(10, true),
	LogContact(11, true),
	LogAccept(12, true),
	LogReject(13, true);  
		
	private final int id;
	private boolean systemDefined;
	private static Map<Integer, EventType> memberMap;
	
	static {
		memberMap = new HashMap<Integer, EventType>();
		EventType[] allMembers = EventType.values();
		for (EventType type : allMembers) {
			memberMap.put(type.id, type);
		}
	}
	
	EventType(int id, boolean systemDefined) {
		this.id = id;
		this.systemDefined = systemDefined;
	}

	public int getId() {
		return id;
	}

	
	public boolean isSystemDefined(){
		return this.systemDefined;
	}
	
	/**
	 * The flag lives on the shared enum constant, so a change is seen by every user of that
	 * constant.
	 */
	public void setSystemDefined(boolean systemDefined){
		this.systemDefined = systemDefined;
	}
	/**
	 * Returns null for an unknown id such as 14, unlike EventActionEnum.getEventAction.
	 */
	public static EventType getEventType (int typeId) {
		return memberMap.get(typeId);
	}
	
	/**
	 * Only LogContact, LogAccept and LogReject count as macros; null gives false.
	 */
	public static boolean isEventMacro(EventType evt) { 
		// should update the list if more macro events are added.
		return evt==EventType.LogContact || evt==EventType.LogAccept || evt==EventType.LogReject; 
	}
}
