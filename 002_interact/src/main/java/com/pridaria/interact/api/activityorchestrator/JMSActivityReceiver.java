/*
 * Base for activity receivers that consume a JMS queue and hand each message to a
 * JMSActivityListener. initialize first lets the subclass prepare its JMSUtils through
 * initInternal. It then opens a connection, an auto-acknowledging session and a consumer on the
 * queue, and registers the listener. It does this once, guarded by the initialized flag. Messages
 * are delivered only after startReceivingActivities starts the connection, and shutdown stops and
 * closes it.
 */
package com.pridaria.interact.api.activityorchestrator;

import com.pridaria.interact.exceptions.InteractException;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.jms.JMSUtils;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;

public abstract class JMSActivityReceiver extends BaseActivityReceiver {
    private static final InteractLogger _logger = InteractLogger.getLogger(JMSActivityReceiver.class);

    protected static final String PROVIDER_URL = "providerUrl";

    /**
     * Set only after the whole setup succeeds, so an initialize that threw can be called again.
     */
    private volatile boolean initialized = false;
    private JMSActivityListener msgListener;
    private Connection consumerConn;
    private Session consumerSess;

    @Override
    public synchronized void initialize(final Map<String, String> parameters) throws CalloutException {
        if (initialized) {
            return;
        }

        try {
            // Must come first, because getUtils returns the object that initInternal prepares.
            initInternal(parameters);

            JMSUtils utils = getUtils();

            _logger.info("Starting a JMS listener");
            consumerConn = utils.createConnection();
            // The session is not transacted and acknowledges automatically, so a message counts as
            // consumed once onMessage returns, even when the listener only logged an error for it.
            Session sess = consumerConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue msgQueue = utils.getQueue(sess);
            MessageConsumer consumer = sess.createConsumer(msgQueue);
            msgListener = new JMSActivityListener();
            consumer.setMessageListener(msgListener);

        }
        catch (Exception e) {
            throw new CalloutException(e);
        }

        initialized = true;
    }


    @Override
    public void startReceivingActivities() throws CalloutException {
        try {
            // Requires a successful initialize; until then consumerConn is null and the failure is
            // wrapped in a CalloutException.
            consumerConn.start();
        }
        catch (Exception e) {
            throw new CalloutException(e);
        }
    }

    protected abstract void initInternal(final Map<String, String> parameters) throws InteractException;

    protected abstract JMSUtils getUtils();

    @Override
    public void shutdown(final Map<String, String> parameters) throws CalloutException {
    	if (consumerSess != null) {
    		try {
                consumerSess.close();
                consumerSess = null;
            }
            catch (JMSException e) {
                throw new CalloutException(e);
            }
    	}
    	
        if (consumerConn != null) {
            try {
		        // Stopping halts delivery before the connection is closed; nulling the field makes
		        // a second shutdown skip this block.
		        consumerConn.stop();
		        consumerConn.close();
                consumerConn = null;
            }
            catch (JMSException e) {
                throw new CalloutException(e);
            }
        }
    }

}
