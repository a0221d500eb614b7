/*
 * Holds one event activity record in plain mutable fields: the setters fill in the event, channel,
 * category and date/time identifiers and names, and the interface getters return them unchanged.
 * No setter checks its input, so a numeric field that was never set reads as 0 and a name that was
 * never set reads as null.
 */
package com.pridaria.interact.services.eventactivity;

import com.pridaria.interact.services.BaseConsumableMessageData;

public class EventActivityData extends BaseConsumableMessageData implements IEventActivityData {
	/**
	 * Together with _eventID and _timeID, this is what EventActivityMessage uses to build its
	 * message key, so the channel and category fields play no part in whether two records count as
	 * the same.
	 */
	private long _dateID;
	private long _eventID;
	private String _eventName;
	private long _interactChannelID;
	private String _interactChannelName;
	private long _timeID;
	private long _categoryID;
	private String _categoryName;


	@Override
	public long getDateId() {
		return _dateID;
	}
	@Override
	public long getEventId() {
		return _eventID;
	}
	@Override
	public String getEventName() {
		return _eventName;
	}
	@Override
	public long getInteractChannelId() {
		return _interactChannelID;
	}
	@Override
	public String getInteractChannelName() {
		return _interactChannelName;
	}
	@Override
	public long getTimeId() {
		return _timeID;
	}

	@Override
	public long getCategoryId() {
		return _categoryID;
	}
	@Override
	public String getCategoryName() {
		return _categoryName;
	}

	public void setDateId(long dateID) {
		_dateID = dateID;
	}


	public void setEventId(long eventID) {
		_eventID = eventID;
	}

	public void setEventName(String eventName) {
		_eventName = eventName;

	}

	public void setInteractChannelId(long interactChannelID) {
		_interactChannelID = interactChannelID;
	}

	public void setInteractChannelName(String interactChannelName) {
		_interactChannelName = interactChannelName;
	}

	public void setTimeId(long timeID) {
		_timeID = timeID;

	}

	public void setCategoryName(String categoryName) {
		_categoryName = categoryName;
	}

	public void setCategoryId(long categoryID) {
		_categoryID = categoryID;
	}

	@Override
	public String toString() {
		// Fields are printed in declaration order, each labelled with its field name; a null name
		// prints as the text "null", for example " _eventName:null".
		StringBuffer sb = new StringBuffer();
		sb.append("***EventActivityData***:");
		sb.append(" _dateID:");sb.append(_dateID);
		sb.append(" _eventID:");sb.append(_eventID);
		sb.append(" _eventName:");sb.append(_eventName);
		sb.append(" _interactChannelID:");sb.append(_interactChannelID);
		sb.append(" _interactChannelName:");sb.append(_interactChannelName);
		sb.append(" _timeID:");sb.append(_timeID);
		sb.append(" _categoryID:");sb.append(_categoryID);
		sb.append(" _categoryName:");sb.append(_categoryName);
		sb.append("******");
		return sb.toString();
	}


}
