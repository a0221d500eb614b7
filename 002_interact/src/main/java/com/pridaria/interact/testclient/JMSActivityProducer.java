/*
 * Sends command messages over JMS through one connection, session and queue producer. init opens
 * them once; later calls return early until close clears the flag. sendMessage turns a JMSMessage
 * into JSON and sends it as a map message, with the text under "data" and the gateway name under
 * "producerName". init must have succeeded before sendMessage, because session and producer are
 * null until then.
 */
package com.pridaria.interact.testclient;

import com.pridaria.interact.api.activityorchestrator.JMSMessage;
import com.pridaria.interact.exceptions.InteractException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.jms.JMSUtils;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.commons.json.JSONException;

/**
 * Send command messages via JMS.
 * 
 */
public class JMSActivityProducer {

	private static final InteractLogger _logger = InteractLogger.getLogger(JMSActivityProducer.class);    

	private boolean initialized = false;
	private MessageProducer producer = null;
	private Session session = null;
	private String gatewayName = null;
	private Connection conn = null;

	/**
	 * Initialize the JMS producer.
	 * 
	 * @param connector Connection utility.
	 * @param gatewayName producer name placed in message.
	 * @throws InteractException
	 */
	public synchronized void init(JMSUtils connector, String gatewayName) throws InteractException {
		if (initialized) { return; }

		try{
			_logger.trace("Initializing JMSActivityProducer.");
			conn = connector.createConnection();
			// The session is non-transacted with auto-acknowledge, so each send takes effect
			// without an explicit commit.
			session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue queue = connector.getQueue(session);
			producer = session.createProducer(queue);
		}catch (JMSException e) {
			// initialized is still false when setup fails, so a later init call attempts the whole
			// setup again.
			throw new InteractException(e);
		}
		this.gatewayName = gatewayName;
		initialized = true;
		_logger.trace("JMSActivityProducer initialized successfully.");
	}

	/**
	 * Close the JMS producer.
	 * @throws JMSException
	 */
	public synchronized void close() throws JMSException {
		try {
			producer.close(); 
			conn.close();
		} finally {
			// The flag is reset in finally, so init can open a new connection even when closing
			// throws.
			initialized = false;
			producer = null;
		}
	}

	/**
	 * Send a command message via JMS.
	 * 
	 * @param jmsMsg message.
	 */
	public void sendMessage(JMSMessage jmsMsg) throws InteractException {
		final String msgText;
		try {
			// The message is formatted before any JMS call, so a JSON error sends nothing.
			msgText = jmsMsg.toJSON();
		} catch (JSONException e) {
			throw new InteractException("Failed to format JMS Message", e);
		}
		try{
			MapMessage message = session.createMapMessage();
			message.setString("data", msgText);
			message.setString("producerName", gatewayName);
			_logger.debug("Sending commands via JMS. Message content: " + msgText);
			producer.send(message);
		}catch(JMSException e) {
			throw new InteractException("Failed to send JMS Message", e);
		}
	}
}
