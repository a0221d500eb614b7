package com.pridaria.interact.api.activityorchestrator;

import com.pridaria.interact.logging.InteractLogger;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * This class is to handle real-time activity callback to the
 * inbound gateway configured for the producing channel.
 */
public class JMSActivityListener implements MessageListener {

    /** Class Logger */
    private static final InteractLogger _logger = InteractLogger.getLogger(JMSActivityListener.class);

    /**
     * The producer name selects the inbound gateway and is removed before the remaining fields are
     * handed to it.
     */
    private final String MESSAGE_FIELD_PRODUCERNAME  ="producerName";   
    /**
     * Overrides {@link MessageListener#onMessage(Message)} to consume activities.
     *
     * @param message received message
     */
    public void onMessage(Message message) {
        // Every failure is caught and logged here, so no exception ever propagates back to the JMS
        // provider.
        try {
            long timestamp = message.getJMSTimestamp();
            if (_logger.isDebugEnabled()) {
                _logger.debug("Received a message: " + message);
            }
            if (message instanceof MapMessage) {
                MapMessage mapMessage = (MapMessage) message;
                /*
                 * Determine the receiving Inbound gateway for the inbound channel
                 */
                String inboundChannel = mapMessage.getString(MESSAGE_FIELD_PRODUCERNAME);
                // A missing producerName gives a null channel, which is looked up like any other
                // name.
                InboundGatewayContainer inboundGateway = ActivityOrchestratorManager.getInstance().getGateway(inboundChannel);
                if (inboundGateway == null) {
                	_logger.error("Inbound gateway is not configured for inbound channel: " + inboundChannel);
                	return;
                }
                
                /* Build Inbound Message to pass to Gateway */
                Map<String, Object> inboundMessage = new HashMap<String, Object>();
                Enumeration<String> names = mapMessage.getMapNames();
                while (names.hasMoreElements()) {
                	String name = names.nextElement();
            		// Compared case-insensitively, so a field named producername is also dropped.
            		if (!name.equalsIgnoreCase(MESSAGE_FIELD_PRODUCERNAME)) // Filter out the producerName field and its value
            			inboundMessage.put(name, mapMessage.getObject(name));
                }
                
                /* Invoke the Inbound Gateway */
                inboundGateway.process(inboundChannel,inboundMessage);
            }
            else {
                _logger.warn("Received unrecognized message stamped at " + new Date(timestamp)
                	+ " of type " + (message == null ? "null" : message.getClass().getCanonicalName() + ": " + message));
            }
        }
        catch (Exception e) {
        	_logger.error("Error while process message: " + message, e);
        }
    }

}
