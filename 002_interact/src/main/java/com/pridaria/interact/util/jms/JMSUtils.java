package com.pridaria.interact.util.jms;

import com.pridaria.interact.configuration.bean.ActivityOrchestratorReceiverConfig;
import com.pridaria.interact.configuration.bean.DispatcherConfig;
import com.pridaria.interact.exceptions.InteractException;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.util.MiscellaneousUtils;
import com.pridaria.interact.util.Pair;
import com.pridaria.interact.util.PlatformUserInfo;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;

/**
 * Encapsulates the actions passed through the JMS to/from the Activity Orchestrator.
 *
 * Subclass of this class must create and return connections over the given queue.
 */
public abstract class JMSUtils {

    protected static final String PROVIDER_URL = "providerUrl";
    protected static final String INITIAL_CONTEXT_FACTORY = "initialContextFactory";
    protected static final String CONNECTION_FACTORY_JNDI = "connectionFactoryJNDI";
    protected static final String MESSAGE_QUEUE_JNDI = "messageQueueJNDI";
    protected static final String QUEUE_MANAGER_NAME = "queueManager";
    protected static final String QUEUE_NAME = "messageQueueName";

    // Parameter name to get the AC entity that will be used for basic authentication
    // against the message queue.
    protected static final String ASM_USER_FOR_MQ_AUTH = "asmUserforMQAuth";
    // Parameter name to get the name of the authentication data source associated with the AC item given by
    // ASM_USER_FOR_MQ_AUTH
    protected static final String AUTH_DS = "authDS";

    protected ConnectionFactory connFactory;
    protected Queue queue;

    private String login;
    private String password;

    /**
     * Initialize the JMS info based on the parameters.
     *
     *
     * @param parameters a Map containing the JMS queue parameters
     *
     * @throws InteractException
     */
    public void init(Map<String, String> parameters) throws InteractException
    {
        // Subclasses call this after setting connFactory and queue, so credentials are loaded
        // last.
        getAuthenticationInfo(parameters);
    }

    /*
     * Get the authentication information to be used for the messages if this is
     * enabled.
     */
    private void getAuthenticationInfo(Map<String, String> parameters) throws CalloutException
    {
        // Any failure, including one from the lookup itself, is wrapped as a CalloutException; a
        // null result leaves login and password unchanged.
        try {
            // Attempt to get the name/password from the data source
            Pair<String, String> authInfo = PlatformUserInfo.getAuthenticationInfo(parameters, ASM_USER_FOR_MQ_AUTH,
                AUTH_DS, false);

            if (authInfo != null) {
                login = authInfo.getLeft();
                password = authInfo.getRight();
            }
        }
        catch (Exception ex) {
            throw new CalloutException("Error retrieving the authentication information", ex);
        }
    }

    /**
     * Create a connection to the JMS server.
     * @return the newly created Connection
     *
     * @throws JMSException when the connection to the server cannot be made.
     */
    public Connection createConnection() throws JMSException
    {
        // Without a login the factory's default credentials are used; a login with no password
        // sends an empty password.
        Connection conn = login == null
                ? connFactory.createConnection()
                        : connFactory.createConnection(login, password == null ? "" : password );

        return conn;
    }

    /**
     * Get the queue to use.
     *
     * @param session the session that can be used to get the queue.
     *
     * @return the queue to used
     */
    public Queue getQueue(Session session) {
        return queue;
    }

    /**
     * Only these keys decide whether two configurations share a queue; other parameters such as
     * credentials are ignored.
     */
    private static final String[] _parametersForCheckingSameQueue =
    {
        PROVIDER_URL, MESSAGE_QUEUE_JNDI, QUEUE_MANAGER_NAME, QUEUE_NAME
    };

    /**
     * Returns true if dispatcher and receiver point to the same queue.
     * @param dispatcher the dispatcher configuration
     * @param receiver the receiver configuration
     * @return true if both use a non in-memory queue with the same queue parameters
     */
    public static boolean isSameQueue(DispatcherConfig dispatcher, ActivityOrchestratorReceiverConfig receiver) {
        // Missing configuration on either side is treated as different queues.
        if ((dispatcher == null) || (receiver == null))
        {
            return false;
        }
        // In-memory queues are never reported as shared, even when both sides use one.
        if ((dispatcher.getType() == JMSTypes.InMemoryQueue) ||
          (receiver.getType() == JMSTypes.InMemoryQueue))
        {
            return false;
        }

        Map<String, String> dispatcherParam = dispatcher.getParameters();
        Map<String, String> receiverParam = receiver.getParameters();


        if ((dispatcherParam == null) || (receiverParam == null))
        {
            return false;
        }

        for (String param: _parametersForCheckingSameQueue)
        {
            String dValue = dispatcherParam.get(param);
            String rValue = receiverParam.get(param);

            // A key absent from both maps counts as equal, assuming isEqual treats two nulls as
            // equal, so two configs lacking every listed key compare as the same queue.
            if (!MiscellaneousUtils.isEqual(dValue, rValue)) {
                return false;
            }
        }

        return true;
    }
}
