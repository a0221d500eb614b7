package com.ibm.interact.offerorchestration.offerdispatcher;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;

/**
 * Hands one offer for a visitor on to an outbound channel.
 */
public interface OfferDispatcher {

	/**
	 * @param offer the offer to send
	 * @param profileData the visitor's data the delivery needs (e.g. an e-mail address)
	 * @param channel the outbound channel
	 * @throws Exception when the offer could not be sent
	 */
	void sendOffer(Offer offer, NameValuePair[] profileData, String channel) throws Exception;
}
