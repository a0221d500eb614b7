/*
 * Lists the actions an event can trigger, each with a fixed integer id, and maps an id back to its
 * constant.
 */
package com.pridaria.interact.runtime.types;

public enum EventActionEnum {
	Undefined(0),
	Resegment(1), 
	LogCH(2),
	LogAccept(3),
	LogReject(4), 
	Expression(5),
	InferEvent(6),
	TriggerMessage(7),
	EventPatternReset(8);
	
	private final int id;
	
	EventActionEnum(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
	
	/**
	 * Any id outside 0 to 8, such as 9 or -1, falls back to Undefined rather than null or an
	 * exception.
	 */
	public static EventActionEnum getEventAction (int id) {
		if ( id == 0 ) {
			return EventActionEnum.Undefined;
		} else if ( id == 1) {
			return EventActionEnum.Resegment;
		} else if ( id == 2) {
			return EventActionEnum.LogCH;
		} else if ( id == 3) {
			return EventActionEnum.LogAccept;
		} else if ( id == 4) {
			return EventActionEnum.LogReject;
		} else if ( id == 5) {
			return EventActionEnum.Expression;
		} else if (id == 6) {
			return EventActionEnum.InferEvent;
		} else if (id == 7) {
			return EventActionEnum.TriggerMessage;
		} else if (id == 8) {
			return EventActionEnum.EventPatternReset;
		} else {
			return EventActionEnum.Undefined;
		}
	
	}
}
