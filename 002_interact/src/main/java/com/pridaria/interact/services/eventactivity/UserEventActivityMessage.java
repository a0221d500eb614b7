/*
 * Has the same shape as EventActivityMessage but keys records per audience: the key adds the
 * audience ID to the event, date and time IDs. Marshalling and unmarshalling throw BugException,
 * so building the key is the only usable operation.
 */
package com.pridaria.interact.services.eventactivity;

import com.unica.campaign.core.exceptions.BugException;
import com.pridaria.interact.services.BaseConsumableMessage;
import com.pridaria.interact.treatment.optimization.IAudienceID;

public	class	UserEventActivityMessage extends BaseConsumableMessage {

	public UserEventActivityMessage(UserEventActivityData	data) {
		super(data);
	}

	public UserEventActivityMessage() {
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
		// data must be a non-null UserEventActivityData; the no-argument constructor passes null.
		return new UserEventActivityKey((UserEventActivityData) data);
	}

	private static class UserEventActivityKey {

		private IAudienceID audienceId;
		private long eventID;
		private long dateId;
		private long timeId;

		public UserEventActivityKey(UserEventActivityData data)	{
			audienceId = data.getAudienceId();
			eventID	 = data.getEventId();
			dateId	 = data.getDateId();
			timeId = data.getTimeId();
		}

		@Override
		public int hashCode() {
			final int prime	= 31;
			int	result = 1;
			// A null audience ID hashes as 0, and otherwise the ID's own hashCode is used, so how
			// keys group depends on IAudienceID keeping equals and hashCode consistent.
			result = prime *	result + ((audienceId == null) ? 0 : audienceId.hashCode());
			result = prime *	result + (int) (eventID	^ (eventID >>> 32));
			result = prime *	result + (int) (dateId ^ (dateId >>> 32));
			result = prime *	result + (int) (timeId ^ (timeId >>> 32));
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
			UserEventActivityKey other = (UserEventActivityKey) obj;
			// Two null audience IDs match, and a null never matches a non-null; the three longs
			// are compared only after that check passes.
			if (audienceId == null) {
				if (other.audienceId != null)
					return false;
			} else if (!audienceId.equals(other.audienceId))
				return false;
			if (eventID	!= other.eventID)
				return false;
			if (dateId != other.dateId)
				return false;
			if (timeId != other.timeId)
				return false;
			return true;
		}
	}
}
