package com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways;

import com.ibm.interact.offerorchestration.common.ConfigManager;
import com.ibm.interact.offerorchestration.outboundgateway.OutboundGateway;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.util.Collection;
import java.util.Map;

/**
 * This class adapts the OutboundGateway {@link com.ibm.interact.offerorchestration.outboundgateway.OutboundGateway}
 * into the triggered message gateway. This code is used with the Triggered Message Feature.
 */
public class OMOOutboundGatewayAdapter extends BaseGateway {
	private static final InteractLogger _logger = InteractLogger.getLogger(OMOOutboundGatewayAdapter.class);

	/**
	 * As for the inbound gateways, parameters named OMO-&lt;a&gt;_&lt;b&gt; become the ConfigManager
	 * resource &lt;a&gt;/&lt;b&gt;, where the gateway reads its settings.
	 */
	private static final String GENERIC_PREFIX = "OMO-";

	private final OutboundGateway gateway;

	public OMOOutboundGatewayAdapter(OutboundGateway gateway, Map<String, String> parameters) {
		this.gateway = gateway;
		if (parameters != null) {
			// All parameters are kept here, including the OMO- ones, which are also passed on to
			// ConfigManager below.
			initParameters.putAll(parameters);
			for (Map.Entry<String, String> e : parameters.entrySet()) {
				if (e.getKey().startsWith(GENERIC_PREFIX)) {
					// Every underscore after the prefix becomes a slash, e.g. OMO-A_B_C gives
					// resource A/B/C with the parameter's value as its location.
					String resource = e.getKey().substring(GENERIC_PREFIX.length()).replaceAll("_", "/");
					// The override goes to the shared ConfigManager instance, not to this adapter.
					ConfigManager.getInstance().overrideResourceLocation(resource, e.getValue());
				}
			}
		}
	}

	/**
	 * The outbound gateway has no validation step and does not say which visitor data it needs,
	 * so every offer is accepted and all session values are passed on for delivery.
	 */
	@Override
	public Collection<Offer> validate(IInteractSessionData sessionData, Collection<Offer> offersForDelivery, Map<String, Object> parameterMap, String channel) {
		// Without session data or a map, nothing is copied. Entries already in the map that have a
		// session parameter's name are overwritten.
		if (sessionData != null && parameterMap != null) {
			for (String param : sessionData.getParameterNames()) {
				parameterMap.put(param, sessionData.getValue(param));
			}
		}
		return offersForDelivery;
	}

	/**
	 * Each offer is delivered on its own; a failure is logged and the remaining offers are still
	 * delivered.
	 */
	@Override
	public void deliver(Collection<Offer> offers, NameValuePair[] parameters, String channelOut) {
		// A null collection delivers nothing and no error is logged.
		if (offers == null) {
			return;
		}
		for (Offer offer : offers) {
			try {
				gateway.deliverOffer(offer, parameters, channelOut);
			} catch (Exception e) {
				_logger.error("Error delivering offer " + offer.getOfferName() + " with gateway " + getName()
						+ " to channel " + channelOut, e);
			}
		}
	}
}
