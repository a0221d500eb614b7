/*
 * Consumes offer messages from a JMS destination and delivers them. Each text message is turned
 * back into an outbound offer from JSON. Its gateway is then fetched from the component repository
 * by name and given the offers, profile data and channel. The static initialize and shutdown only
 * write log lines.
 */
package com.pridaria.interact.eventhandler.triggeredmessage.dispatchers;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.eventhandler.triggeredmessage.ComponentRepository;
import com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways.GatewayContainer;
import com.pridaria.interact.logging.InteractLogger;

import java.util.Collection;
import java.util.Map;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

/**
 * Listener implementation for the offer dispatching via one of the JMS
 * implementations.
 */
public class JMSConsumerWorker implements MessageListener {

	private static final InteractLogger _logger = InteractLogger.getLogger(JMSConsumerWorker.class);

	/**
	 * The parameters are not read; nothing is set up here.
	 */
	public static synchronized void initialize(Map<String, String> parameters) {
		_logger.info("JMS consumer started");
	}

	public static synchronized void shutdown() {
		_logger.info("JMS consumer shut down");
	}

	public void onMessage(Message message) {
		// Starts empty so the error log below still has a value when parsing fails before the
		// gateway name is known.
		String gatewayName = "";
		try {
			// Messages of any other type are dropped without a log entry.
			if (message instanceof TextMessage) {
				TextMessage msg = (TextMessage) message;

				// Parse received text message
				String json = msg.getText();

				if (_logger.isDebugEnabled()) {
					_logger.debug("Received a message: " + json);
				}

				OutboundOffer offer = MessageJSONTransformer.getOfferForDelivery(json);
				gatewayName = offer.getGateway();

				Collection<Offer> offers = offer.getOffers();
				NameValuePair[] profileData = offer.getProfileData();
				GatewayContainer gateway = ComponentRepository.getInstance().getGateway(gatewayName);
				gateway.deliver(offers, profileData, offer.getChannel());

			}
		} catch (Exception e) {
			// Every exception is caught and logged here, so onMessage never throws back to the JMS
			// provider, and a failed message is not retried by this code.
			_logger.error("OfferDispatcherJMSConsumer runs into error (channel [" + gatewayName + "]): " + e.getMessage(), e);
		}
	}
}
