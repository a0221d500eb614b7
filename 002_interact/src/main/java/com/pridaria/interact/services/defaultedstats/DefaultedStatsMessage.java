/*
 * Wraps an IDefaultedStatsData in a consumable message whose key groups records by segment,
 * interaction point, date and time ids. Text marshalling is not supported: both conversion methods
 * throw BugException, so any path that asks for a string form fails.
 */
package com.pridaria.interact.services.defaultedstats;

import com.unica.campaign.core.exceptions.BugException;
import com.pridaria.interact.services.BaseConsumableMessage;

public class DefaultedStatsMessage extends BaseConsumableMessage
{

	public DefaultedStatsMessage(IDefaultedStatsData data)
	{
		super(data);
	}

	public DefaultedStatsMessage()
	{
		super(null);
	}

	@Override
	public String marshalMessageData()
	{
		throw new BugException("Unsupported Function");
	}

	@Override
	public void unmarshalMessageData(String serializedMsgData)
	{
		throw new BugException("Unsupported Function");
	}

	/**
	 * Builds a new key on each call from the inherited data field cast to IDefaultedStatsData, so
	 * that field must hold such an instance, which the no-argument constructor does not supply.
	 */
	@Override
	public Object getMessageKey()
	{
		return (new DefaultedStatsKey((IDefaultedStatsData) data));
	}

	private static class DefaultedStatsKey
	{
		private long segmentID;
		private long ipID;
		private long dateID;
		private long timeID;

		public DefaultedStatsKey(IDefaultedStatsData data)
		{
			this.segmentID = data.getSegmentId();
			this.ipID = data.getInteractionPointId();
			this.dateID = data.getDateId();
			this.timeID = data.getTimeId();
		}

		/**
		 * Folds each long as (int)(x ^ (x >>> 32)) into a 31-based running hash; with dateID 1,
		 * ipID 2, segmentID 3 and timeID 4 the steps are 32, 994, 30817, then 955331.
		 */
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (dateID ^ (dateID >>> 32));
			result = prime * result + (int) (ipID ^ (ipID >>> 32));
			result =
				prime * result + (int) (segmentID ^ (segmentID >>> 32));
			result =
				prime * result + (int) (timeID ^ (timeID >>> 32));
			return result;
		}

		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			DefaultedStatsKey other = (DefaultedStatsKey) obj;
			if (dateID != other.dateID)
				return false;
			if (ipID != other.ipID)
				return false;
			if (segmentID != other.segmentID)
				return false;
			if (timeID != other.timeID)
				return false;
			return true;
		}

		public String toString()
		{
			return "DefaultedStatsKey {ipID: " + ipID
				+ ", segmentID: " + segmentID + ", dateID: "
				+ dateID + ", timeID: " + timeID + "}";
		}
	}
}
