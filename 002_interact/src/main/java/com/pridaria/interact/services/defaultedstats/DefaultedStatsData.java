/*
 * Carries one defaulted-stats record as plain mutable fields: numeric ids for date, time,
 * interaction point, interactive channel and segment, plus the point and segment names. Setters
 * fill it and getters expose it through IDefaultedStatsData. DefaultedStatsMessage wraps it and
 * builds its grouping key from the segment, point, date and time ids only.
 */
package com.pridaria.interact.services.defaultedstats;

import com.pridaria.interact.services.BaseConsumableMessageData;

public class DefaultedStatsData extends BaseConsumableMessageData implements IDefaultedStatsData
{

	/**
	 * The channel id and the two names are not part of the message key, so records that differ
	 * only in these produce equal keys.
	 */
	private long _dateId;
	private long _interactionPointId;
	private String _interactionPointName;
	private long _interactiveChannelId;
	private long _segmentId;
	private String _segmentName;
	private long _timeId;

	public long getDateId()
	{
		return _dateId;
	}

	public long getInteractionPointId()
	{
		return _interactionPointId;
	}

	public String getInteractionPointName()
	{
		return _interactionPointName;
	}

	public long getInteractiveChannelID()
	{
		return _interactiveChannelId;
	}

	public long getSegmentId()
	{
		return _segmentId;
	}

	public String getSegmentName()
	{
		return _segmentName;
	}

	public long getTimeId()
	{
		return _timeId;
	}

	public void setDateId(long dateId)
	{
		_dateId = dateId;
	}

	public void setInteractionPointId(long interactionPointId)
	{
		_interactionPointId = interactionPointId;
	}

	public void setInteractionPointName(String interactionPointName)
	{
		_interactionPointName = interactionPointName;
	}

	public void setInteractiveChannelId(long interactiveChannelId)
	{
		_interactiveChannelId = interactiveChannelId;
	}

	public void setSegmentId(long segmentId)
	{
		_segmentId = segmentId;
	}

	public void setSegmentName(String segmentName)
	{
		_segmentName = segmentName;
	}

	public void setTimeId(long timeId)
	{
		_timeId = timeId;
	}

	/**
	 * Prints every field in declaration order between marker strings; a name that was never set
	 * prints as null and an unset id as 0.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("***DefaultedStatsData***:");
		sb.append(" _dateId:");
		sb.append(_dateId);
		sb.append(" _interactionPointId:");
		sb.append(_interactionPointId);
		sb.append(" _interactionPointName:");
		sb.append(_interactionPointName);
		sb.append(" _interactiveChannelId:");
		sb.append(_interactiveChannelId);
		sb.append(" _segmentId:");
		sb.append(_segmentId);
		sb.append(" _segmentName:");
		sb.append(_segmentName);
		sb.append(" _timeId:");
		sb.append(_timeId);
		sb.append("******");

		return (sb.toString());
	}
}
