package com.pridaria.interact.monitoring;

import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;

import java.util.Map;

/**
 * A receiver for collected JMX data.
 *
 */
public interface IJMXOutputReceiver {
    
    /**
     * Initialize the receiver.
     * 
     * @param parameters
     *            configuration parameters of this JMX output receiver.
     * @throws CalloutException
     *             if the configuration is invalid.
     */
    void initialize(Map<String, String> parameters) throws CalloutException;

    /**
     * Shutdown the receiver.
     */
    void shutdown();

    /**
     * Receive the collected JMX data.
     * 
     * @param instanceName
     *            the name of the instance that has published the JMX data
     * @param instanceUrl
     *            the URL of the instance
     * @param token
     *            application access token.
     * @param usage
     *            the usage data of the instance
     * @param jmxDump
     *            the JMX data, keyed by MBean name
     * @throws CalloutException
     */
    void output(String instanceName, String instanceUrl, String token, IUsage usage, Map<String, Map<String, Object>> jmxDump)
            throws CalloutException;
}
