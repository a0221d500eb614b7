/*
 * Configures the inherited JMS plumbing for IBM MQ. init splits the provider URL into host and
 * port and builds an MQQueueConnectionFactory with the queue manager and client TCP/IP transport.
 * It also creates the queue object up front, so the inherited getQueue returns it for any session.
 * The parent init then loads the optional login and password. A JMSException while setting up the
 * factory or queue is wrapped in an InteractException that names the URL.
 */
package com.pridaria.interact.util.jms;

import com.ibm.mq.jms.MQQueue;
import com.ibm.mq.jms.MQQueueConnectionFactory;
import com.pridaria.interact.exceptions.InteractException;
import com.pridaria.interact.logging.InteractLogger;

import java.util.Map;

import javax.jms.JMSException;

/**
 * Class used to interact with IBM MQ.
 *
 */
public class IBMMQUtils extends JMSUtils {

    /**
     * Logger
     */
    private static final InteractLogger _logger = InteractLogger.getLogger(IBMMQUtils.class);

    @Override
    public void init(Map<String, String> parameters) throws InteractException {
        String url = parameters.get(PROVIDER_URL);

        if (_logger.isDebugEnabled())
            _logger.debug("Configured IBM MQ server URL: " + url);

        // The last colon separates host from port, so "mqhost:1415" gives host "mqhost" and port
        // 1415. A URL without a colon uses the whole string as the host with port 1414.
        int pos = url.lastIndexOf(":");
        String host;
        int port;

        if (pos < 0) {
            host = url;
            port = 1414;
        }
        else {
            host = url.substring(0, pos);
            try {
                port = Integer.parseInt(url.substring(pos + 1));
            }
            catch (NumberFormatException ex) {
                // A non-numeric suffix, as in "mqhost:abc", keeps "mqhost" as the host and falls
                // back to port 1414.
                port = 1414;
            }
        }

        if (_logger.isDebugEnabled())
            _logger.debug("Retrieving the connection factory for " + host + ":" + port);

        try {
            MQQueueConnectionFactory mqConnFactory = new MQQueueConnectionFactory();
            mqConnFactory.setHostName(host);
            mqConnFactory.setPort(port);
            mqConnFactory.setQueueManager(parameters.get(QUEUE_MANAGER_NAME));
            // client mode over TCP/IP
            mqConnFactory.setTransportType(1);

            connFactory = mqConnFactory;

            String queueName = parameters.get(QUEUE_NAME);

            if (_logger.isDebugEnabled())
                _logger.debug("Will use the queue " + queueName);

            queue = new MQQueue(queueName);
        }
        catch(JMSException e) {
            throw new InteractException("Error connecting to the IBM MQ server " + url, e);
        }

        super.init(parameters);
    }
}
