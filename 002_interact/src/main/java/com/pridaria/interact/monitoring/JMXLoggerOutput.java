package com.pridaria.interact.monitoring;

import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.logging.InteractLogger;

import java.util.Map;

/**
 * A simple {@link IJMXOutputReceiver} that simply logs the JMX dump.
 *
 *
 */
public class JMXLoggerOutput implements IJMXOutputReceiver {

    /**
     * Logs each dump as one info message, ending at the usage line when there is no dump.
     */
    private static final InteractLogger _logger = InteractLogger.getLogger(JMXLoggerOutput.class);

    @Override
    public void initialize(Map<String, String> parameters) throws CalloutException {

    }

    @Override
    public void shutdown() {

    }

    /**
     *
     * Output the JMX dump using RT's logger.
     *
     *
     * @param instanceName  Name of the Interact server
     * @param instanceUrl   url of the RT server
     * @param token         not used
     * @param usage         usage stats of the instance
     * @param jmxDump       the JMX data to be logged, keyed by MBean name.
     */
    @Override
    public void output(String instanceName, String instanceUrl, String token,
                       IUsage usage, Map<String, Map<String, Object>> jmxDump) {
        StringBuilder msg = new StringBuilder();
        // usage must not be null here; a null usage throws NullPointerException before anything is
        // logged.
        msg.append("JMX metrics dumped at ").append(usage.getCreateTime()).append(" from instance ").append(instanceName).append(" (").append(instanceUrl).append(") ")
                .append(" CPU usage: ").append(usage.getCpuUsage()).append(", ")
                .append(" Memory usage: ").append(usage.getMemoryUsage()).append(", ")
                .append(" Transaction count: ").append(usage.getTransactionCount()).append(", ")
                .append(" Average transaction processing time: ").append(usage.getAverageTransactionTime()).append(", ")
                .append(" Error count: ").append(usage.getErrorCount());

        if (jmxDump != null && !jmxDump.isEmpty()) {

            for (Map.Entry<String, Map<String, Object>> e : jmxDump.entrySet()) {
                String mbeanName = e.getKey();
                Map<String, Object> attributeMap = e.getValue();

                // MBeans with a null or empty attribute map are left out of the message entirely.
                if (attributeMap != null && !attributeMap.isEmpty()) {
                    msg.append("\n").append(mbeanName);

                    for (Map.Entry<String, Object> eAttr : attributeMap.entrySet()) {
                        String aName = eAttr.getKey();
                        Object attrValue = eAttr.getValue();
                        // String.valueOf prints null attribute values as "null" rather than
                        // failing.
                        msg.append("\n").append("\t").append(aName).append(": ").append(String.valueOf(attrValue));
                    }

                }
            }
        }

        _logger.info(msg.toString());
    }
}
