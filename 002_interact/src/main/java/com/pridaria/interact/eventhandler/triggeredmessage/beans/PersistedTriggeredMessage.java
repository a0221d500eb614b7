/*
 * Holds one stored triggered message: its id, the offers to deliver, the channel name, handler
 * parameters keyed by name, the scheduled delivery time and the delivery status. The constructor
 * stores each reference as given, and the getters hand back those same objects without copying
 * them.
 */
package com.pridaria.interact.eventhandler.triggeredmessage.beans;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.eventhandler.triggeredmessage.TriggeredMessageDeliveryStatus;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class PersistedTriggeredMessage {
	private final long id;
	private final Collection<Offer> offers;
	private final String channel;
	/**
	 * Each key maps to an array of name/value pairs; the constructor takes this map as its
	 * handlerParam argument.
	 */
	private final Map<String, NameValuePair[]> handlerParamMap;
	private final Date timeToDeliver;
	/**
	 * Status is the only field that is not final, so it is the only value that can change after
	 * construction, through setStatus.
	 */
	private TriggeredMessageDeliveryStatus status;
	
	public PersistedTriggeredMessage(final long id, final Collection<Offer> offers, final String channel,
			final Map<String, NameValuePair[]> handlerParam, final Date timeToDeliver, 
			final TriggeredMessageDeliveryStatus status) {
		this.id = id;
		this.offers = offers;
		this.channel = channel;
		this.handlerParamMap = handlerParam;
		this.timeToDeliver = timeToDeliver;
		this.status = status;
	}
	
	public long getId() {
		return this.id;
	}

	public Collection<Offer> getOffers() {
		return this.offers;
	}
	
	public String getChannel() {
		return channel;
	}

	public Map<String, NameValuePair[]> getHandlerParamMap() {
		return this.handlerParamMap;
	}

	
	public Date getTimeToDeliver() {
		return timeToDeliver;
	}
	
	public TriggeredMessageDeliveryStatus getStatus() {
		return status;
	}
	
	/**
	 * No locking is used here, so callers that share one instance across threads must coordinate
	 * status updates themselves.
	 */
	public void setStatus(TriggeredMessageDeliveryStatus status) {
		this.status = status;
	}
	
	public String toString() {
		return "PersistedTriggeredMessage [id=" + id + ", offers="
				+ offers + ", channel=" + channel + ", handlerParamMap="
				+ handlerParamMap + ", timeToDeliver=" + timeToDeliver
				+ ", status=" + status + "]";
	}

	
}
