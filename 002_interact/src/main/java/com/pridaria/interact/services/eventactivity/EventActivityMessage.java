/*
 * Wraps an event activity record as a consumable message whose only working operation is building
 * a key, since marshalling and unmarshalling both throw BugException. The key is built from the
 * record's event, date and time IDs, so two records that agree on those three are equal keys
 * whatever their names, channel or category.
 */
package com.pridaria.interact.services.eventactivity;

import com.unica.campaign.core.exceptions.BugException;
import com.pridaria.interact.services.BaseConsumableMessage;

public class	EventActivityMessage extends	BaseConsumableMessage {
	public EventActivityMessage(IEventActivityData data) {
		super(data);
	}

	public EventActivityMessage() {
		super(null);
	}

	@Override
	public String marshalMessageData() {
		throw new BugException("Unsupported Function");
	}

	@Override
	public void unmarshalMessageData(String serializedMsgData) {
		throw new BugException("Unsupported Function");
	}

	@Override
	public Object getMessageKey() {
		// data must be non-null and must implement IEventActivityData; the no-argument constructor
		// passes null, and a null here fails inside the key constructor.
		return new EventActivityKey((IEventActivityData) data);
	}

	private static class EventActivityKey {

		private long eventID;
		private long dateID;
		private long timeID;

		public EventActivityKey(IEventActivityData data) {
			eventID	 = data.getEventId();
			dateID = data.getDateId();
			timeID	 = data.getTimeId();
		}

		@Override
		public int hashCode() {
			final int prime	= 31;
			int	result = 1;
			// Each long is folded to an int by XOR of its high and low halves, so 2^32+5 becomes
			// 4. With dateID 1, eventID 2 and timeID 3 the result runs 32, 994, then 30817.
			result = prime *	result + (int) (dateID ^ (dateID	>>>	32));
			result = prime * result +	(int) (eventID ^ (eventID	>>> 32));
			result = prime * result +	(int) (timeID ^ (timeID	>>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this ==	obj)
				return true;
			if (obj	== null)
				return false;
			if (getClass() !=	obj.getClass())
				return false;
			EventActivityKey other	= (EventActivityKey) obj;
			if (dateID != other.dateID)
				return false;
			if (eventID	!= other.eventID)
				return false;
			if (timeID != other.timeID)
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "EventActivityKey {eventID: " + eventID +
					", dateID: " + dateID +
					", timeID: " + timeID + "}";

		}
	}
}
