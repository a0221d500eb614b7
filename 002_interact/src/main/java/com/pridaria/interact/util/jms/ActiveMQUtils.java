/*
 * Configures the inherited JMS plumbing for ActiveMQ. init builds an ActiveMQConnectionFactory
 * from the provider URL and keeps the queue name, then calls the parent init to load the optional
 * login and password. The queue is not created during init: getQueue creates it from the caller's
 * session each time it is asked.
 */
package com.pridaria.interact.util.jms;

import com.pridaria.interact.exceptions.InteractException;
import com.pridaria.interact.logging.InteractLogger;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Class used to interact with ActiveMQ.
 *
 */
public class ActiveMQUtils extends JMSUtils {

    /**
     * Logger
     */
    private static final InteractLogger _logger = InteractLogger.getLogger(ActiveMQUtils.class);

    private String queueName;

    @Override
    public void init(Map<String, String> parameters) throws InteractException {
        String url = parameters.get(PROVIDER_URL);

        if (_logger.isDebugEnabled())
            _logger.debug("Retrieving the connection factory for " + url);

        connFactory = new ActiveMQConnectionFactory(url);
        queueName = parameters.get(QUEUE_NAME);

        if (_logger.isDebugEnabled())
            _logger.debug("Will use the queue " + queueName);

        super.init(parameters);
    }

    @Override
    public Queue getQueue(Session sess)
    {
        try {
            return sess.createQueue(queueName);
        }
        catch (JMSException e) {
            // The overridden getQueue declares no checked exceptions, so a JMSException from
            // createQueue is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
