/*
 * Holds the channel, gateway, offers and profile data of one dispatch. It is built before
 * marshalling to JSON and rebuilt by the transformer when a payload is read back, in which case
 * offers may be null.
 */
package com.pridaria.interact.eventhandler.triggeredmessage.dispatchers;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;

import java.io.Serializable;
import java.util.Collection;

/**
 * Wrapper object to convert it to JSON.
 *
 */
class OutboundOffer implements Serializable {
	private static final long serialVersionUID = 3249162443831738203L;
	private final String gateway;
	private final String channel;
	private final Collection<Offer> offers;
	private final NameValuePair[] profileData;
	
	/**
	 * Channel comes before gateway here. The collection and array are kept as given, not copied.
	 */
	public OutboundOffer(String channel, String gateway, Collection<Offer> offers, NameValuePair[] profileData) {
		this.channel = channel;
		this.gateway = gateway;
		this.offers = offers;
		this.profileData = profileData;
	}
	
	public String getGateway() {
		return gateway;
	}
	
	public String getChannel() {
		return channel;
	}
	
	public Collection<Offer> getOffers() {
		return offers;
	}
	
	public NameValuePair[] getProfileData() {
		return profileData;
	}
}
