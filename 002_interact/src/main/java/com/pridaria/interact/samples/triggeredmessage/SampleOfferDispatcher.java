package com.pridaria.interact.samples.triggeredmessage;

import com.ibm.interact.offerorchestration.offerdispatcher.OfferDispatcher;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.logging.InteractLogger;

import java.util.Arrays;

/**
 * Dispatcher plug-in written to the offer-orchestration OfferDispatcher interface (the runtime wraps it in
 * OMODispatcherAdapter): it sends each offer to the runtime's log.
 */
public class SampleOfferDispatcher implements OfferDispatcher {
	private static final InteractLogger _logger = InteractLogger.getLogger(SampleOfferDispatcher.class);

	@Override
	public void sendOffer(Offer offer, NameValuePair[] profileData, String channel) {
		// The offer code is an array, so Arrays.toString shows its parts. The profile data is left
		// out of the line when null.
		_logger.info("SampleOfferDispatcher sends offer " + offer.getOfferName() + " " + Arrays.toString(offer.getOfferCode())
				+ " (treatment " + offer.getTreatmentCode() + ") to channel " + channel
				+ (profileData == null ? "" : " with " + Arrays.toString(profileData)));
	}
}
