/*
 * Publishes dispatched offers as JSON text messages on a JMS queue and can also attach an
 * in-process listener that consumes from that same queue. The body of initialize runs only while
 * the instance is not yet initialized. It decides whether to consume, has the subclass build its
 * JMSUtils through initInternal and then fetches it with getUtils. It then opens the publishing
 * connection and session and starts the consumer if asked. dispatch reuses the shared publishing
 * session with a fresh producer per message. shutdown closes the publishing side before the
 * consuming side. Subclasses decide only how connections and queues are obtained.
 */
package com.pridaria.interact.eventhandler.triggeredmessage.dispatchers;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.exceptions.InteractException;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.jms.JMSUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * The JMSQueue dispatcher allows for loose coupling between Interact and the 'gateway'.
 * 
 * <p>
 * This dispatcher will enqueue the payload destined at a given gateway as a JSON text
 * message on a JMS queue, and the messages are processed asynchronously by a consumer.
 * </p>
 */
public abstract class JMSQueueDispatcher extends BaseDispatcher {
	private static final InteractLogger _logger = InteractLogger.getLogger(JMSQueueDispatcher.class);
	/**
	 * A JVM system property under this name takes precedence over the ENABLED_CONSUMER entry of
	 * the parameters map.
	 */
	private static final String JVM_PROPERTY_ENABLE_CONSUMER = "com.ibm.interact.triggeredmessage.enableJMSConsumer";
	private static final String ENABLED_CONSUMER = "enableConsumer";
	
	/**
	 * Written under the lock in initialize but cleared by shutdown without it; volatile makes that
	 * clear visible to the next initialize call.
	 */
	private volatile boolean initialized = false;
	private boolean enableConsumer;
	
	/**
	 * Set only when the consumer is enabled; it is registered as the message listener on the
	 * consumer session.
	 */
	private JMSConsumerWorker msgConsumer;
	
	private JMSUtils utils;

	// producer
	private Connection publisherConn;
	private Session publisherSess;
	
	// consumer
	private Connection consumerConn;
	private Session consumerSess;
	
	@Override
	public synchronized void initialize(Map<String, String> parameters) throws CalloutException {
		if(initialized) {
			return;
		}
		
		// The system property wins even when the parameter says otherwise: property "false" with
		// parameter "true" disables the consumer. A missing parameter parses as false.
		final String enableConsumerProp = System.getProperty(JVM_PROPERTY_ENABLE_CONSUMER);
		if (enableConsumerProp != null) {
			enableConsumer = Boolean.parseBoolean(enableConsumerProp);
		} else {
			enableConsumer = Boolean.parseBoolean(parameters.get(ENABLED_CONSUMER));
		}
		
		try {
			// Must come before getUtils, because the subclass creates its JMSUtils inside
			// initInternal and getUtils returns it.
			initInternal(parameters);
			utils = getUtils();
			
			// start publishing connection
			publisherConn = utils.createConnection();
			
			// publisher session
			publisherSess = publisherConn.createSession(false, Session.AUTO_ACKNOWLEDGE);

			// do we need to start a long-running consumer ?
			if (enableConsumer) {
				_logger.info("Starting a JMS consumer");
				// The worker's static setup takes the same parameters and runs before
				// startConsumer registers a worker instance as listener.
				JMSConsumerWorker.initialize(parameters);
				startConsumer();
			}
		} catch(Exception e) {
			// Any failure in the setup is wrapped here and skips the flag below, so a later
			// initialize call runs the whole setup again.
			throw new CalloutException(e);
		}
		
		// Set only after every step succeeded, so the guard at the top never skips a half-finished
		// setup.
		initialized = true;
	}
	
	protected abstract void initInternal(Map<String, String> parameters) throws InteractException;
	
	protected abstract JMSUtils getUtils();
	
	@Override
	public void shutdown(Map<String, String> parameters) throws CalloutException {
		// Cleared first so that an initialize call after shutdown rebuilds the connections.
		initialized = false;
		// shutdown publisher/producer first
		if(publisherSess != null) {
			try {
				publisherSess.close();
				publisherSess = null;
			} catch(JMSException e) {
				throw new CalloutException(e);
			}
		}
		if(publisherConn != null) {
			try {
				publisherConn.close();
				publisherConn = null;
			} catch(JMSException e) {
				throw new CalloutException(e);
			}
		}

		// shutdown consumer
		if(consumerSess != null) {
			try {
				consumerSess.close();
				consumerSess = null;
			} catch(JMSException e) {
				throw new CalloutException(e);
			}
		}
		// stop halts delivery to the listener before the connection is closed. The consumer
		// session is held only in a local in startConsumer and is closed together with this
		// connection, as JMS closes a connection's sessions.
		if(consumerConn != null) {
			try {
				consumerConn.stop();
				consumerConn.close();
				consumerConn = null;
			} catch(JMSException e) {
				throw new CalloutException(e);
			}
			
			// Runs only when a consumer connection existed, that is, when the consumer had been
			// started.
			JMSConsumerWorker.shutdown();
		}
	}
	
	@Override
	public synchronized boolean dispatch(String channel, String gatewayName, Collection<Offer> offers, NameValuePair[] profileData) throws InteractException {
		try {
			if(_logger.isTraceEnabled()) {
				_logger.trace("Dispatching offers " + offers + " to gateway " + gatewayName + ".");
			}
			// Recreates the publishing session if it has been cleared.
			if(publisherSess == null) {
				publisherSess = publisherConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			}

			// The queue is resolved through the utilities on every dispatch, and a new producer is
			// created for it and closed after the single send.
			Queue msgQueue = utils.getQueue(publisherSess);
			final MessageProducer producer = publisherSess.createProducer(msgQueue);

			// for debugging purpose
			if(_logger.isTraceEnabled()) {
				// check size for queue
				_logger.trace("Checking size of queue " + msgQueue.getQueueName());
				
				// Browsing walks every message currently on the queue just to count it, so the
				// cost grows with queue depth. It runs only with trace logging on.
				@SuppressWarnings("unchecked")
				final int size = Collections.list(publisherSess.createBrowser(msgQueue).getEnumeration()).size();
				_logger.trace("Current size of queue " + size);
			}
			
			final TextMessage msg = publisherSess.createTextMessage();
			// The channel, gateway, offers and profile are wrapped and turned into the JSON
			// payload that a consumer unmarshals with getOfferForDelivery.
			OutboundOffer outOffer = new OutboundOffer(channel, gatewayName, offers, profileData);
			String json = MessageJSONTransformer.getJSONForDelivery(outOffer);
			msg.setText(json);

			producer.send(msg);
			producer.close();
		} catch(Exception e) {
			// Any failure, JSON conversion included, surfaces as InteractException. The method
			// returns true only after the send completed.
			throw new InteractException(e);
		}
		return true;
	}
	
	/**
	 * Uses its own connection and session, separate from the publisher's. The listener receives
	 * messages asynchronously on the provider's threads.
	 */
	private void startConsumer() throws JMSException {
		consumerConn = utils.createConnection();

		final Session sess = consumerConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue msgQueue = utils.getQueue(sess);
		
		final MessageConsumer consumer = sess.createConsumer(msgQueue);
		msgConsumer = new JMSConsumerWorker();
		consumer.setMessageListener(msgConsumer);
		// The connection is started last, so no message is delivered before the listener is
		// registered.
		consumerConn.start();
	}
}
