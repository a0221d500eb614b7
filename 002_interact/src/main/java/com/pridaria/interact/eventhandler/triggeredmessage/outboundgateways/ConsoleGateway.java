/*
 * Gateway that delivers nothing to an outside system. Validation accepts every offer it is given,
 * and delivery writes one info log entry per call listing the channel, each offer's name, code,
 * treatment code and additional attributes, and the profile parameters.
 */
package com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A gateway that logs information about the delivered offers along
 * with the delivery parameters.
 */
public class ConsoleGateway extends BaseGateway 
{
	private static final InteractLogger _logger = InteractLogger.getLogger(ConsoleGateway.class);

	@Override
	public Collection<Offer> validate(IInteractSessionData sessionData, Collection<Offer> offersForDelivery, Map<String, Object> parameterMap, String channel) {
		Map<String, Object> parametersForDelivery = new HashMap<String, Object>();
		Set<String> paramNames = sessionData.getParameterNames();
		for(String param : paramNames)
		{
			parametersForDelivery.put(param, sessionData.getValue(param));
		}
		_logger.info("Offers validated for channel " + channel);
		// The input collection is returned as is, so no offer is filtered out and the caller's
		// parameter map is left untouched.
		return offersForDelivery;
	}

	@Override
	public void deliver(Collection<Offer> offers, NameValuePair[] profileData, String channel) {
		// A null or empty offer collection produces no log entry at all.
		if (offers == null || offers.size() <= 0) {
			return;
		}

		StringBuilder logMsg = new StringBuilder();

		logMsg.append("\n***** A Trigger Message Delivered (begin) *****\n");
		logMsg.append("\tTo channel " + channel + "\n");

		for (Offer o : offers) {
			logMsg.append("offer name : " + o.getOfferName() + "\n");
			logMsg.append("offer code : " + Arrays.asList(o.getOfferCode()) + "\n");
			logMsg.append("treatment code : " + o.getTreatmentCode() + "\n");
			logMsg.append("offer additional attributes : " + "\n");
			logMsg.append(Arrays.asList(o.getAdditionalAttributes()) + "\n");
		}
		// Profile parameters are appended only when the array is non-null and has at least one
		// element.
		if (profileData != null && profileData.length > 0) {
			logMsg.append("TM deliver parameters : " + Arrays.asList(profileData) + "\n");
		}

		logMsg.append("***** A Trigger Message Delivered (end) *****");
		_logger.info(logMsg.toString());

	}

}
