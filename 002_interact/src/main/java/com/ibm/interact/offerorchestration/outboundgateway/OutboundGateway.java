package com.ibm.interact.offerorchestration.outboundgateway;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;

/**
 * Delivers offers to the visitor through an outside system (e-mail, SMS, ...).
 */
public interface OutboundGateway {

	/**
	 * @param offer the offer to deliver
	 * @param profileData the visitor's data the delivery needs (e.g. an e-mail address)
	 * @param channel the outbound channel the offer was selected for
	 * @throws Exception when the offer could not be delivered
	 */
	void deliverOffer(Offer offer, NameValuePair[] profileData, String channel) throws Exception;
}
