/*
 * Wraps one gateway object (an IGateway, InboundGateway or InboundGateway2) and feeds it inbound
 * messages through a CircuitBreaker. When the gateway is one of the two OMO types, the constructor
 * copies every prefixed parameter into ConfigManager as a resource override. It then builds the
 * CircuitBreaker from the same parameter map. process picks a worker subclass by the gateway's
 * runtime type and submits it. Each worker's call records receipt and timing on the GatewayStats
 * mbean around its type-specific invoke, so setMBean must be called before messages arrive.
 */
package com.pridaria.interact.api.activityorchestrator;

import com.ibm.interact.offerorchestration.common.ConfigManager;
import com.ibm.interact.offerorchestration.inboundgateway.InboundGateway;
import com.ibm.interact.offerorchestration.inboundgateway.InboundGateway2;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.BaseInteractCallable;
import com.pridaria.interact.util.CircuitBreaker;

import java.util.Map;
import java.util.Map.Entry;

/**
 * <p>
 * Container of an inbound gateway instance, which wraps a gateway
 * implementation together with a CircuitBreaker that runs the message
 * processing.
 * </p>
 * 
 * 
 */
public class InboundGatewayContainer
{
    /**
     * Private Constructs
     */
    private static final InteractLogger _logger = InteractLogger.getLogger(InboundGatewayContainer.class);
    /**
     * Matching uses a case-sensitive startsWith, and the prefix is stripped before underscores are
     * turned into slashes.
     */
    private static final String         GENERIC_PREFIX = "OMO-";
    
    /**
     * Private Members
     */
    private final String                name;
    /**
     * Held as Object because it may be any of three unrelated gateway types; process and each
     * worker's invoke pick the type with instanceof and a cast.
     */
    private final Object                gatewayImpl;
    /**
     * Runs the submitted workers; it is built once in the constructor from the full parameter map,
     * including entries without the prefix.
     */
    private CircuitBreaker           processor;
    /**
     * Stays null until setMBean is called, but workers call it unconditionally, so it must be set
     * before the first process call.
     */
    protected GatewayStats              mbean;

    //
    // Any parameters prefixed with OMO- will be added to the ConfigManager
    //
    // (e.g. OMO-kafka_servers = <value> will be added to the ConfigManager
    //                           via key = "kafka/servers" = "<value>"

    
    /**
     * Public Constructs
     */
    public InboundGatewayContainer(String name, Object gateway, Map<String, String> parameters)
    {
        // Retain ...
        this.name = name;
        this.gatewayImpl = gateway;
        
        // Check ...
        if ((gateway instanceof InboundGateway2) || (gateway instanceof InboundGateway))
        {
            // Logging ...
            if (_logger.isDebugEnabled()) _logger.debug(String.format("InboundGatewayContainer():  Identified Valid Gateway Class"));
            
            // Add in required overrides to configuration ...
            for (Entry<String, String> e : parameters.entrySet())
            {
                // Extract ...
                String paramName = e.getKey();
                if (_logger.isDebugEnabled()) _logger.debug(String.format("InboundGatewayContainer():  Constructor Parameter:  %s = %s", paramName, e.getValue()));
                
                // Ignore ...
                if (!paramName.startsWith(GENERIC_PREFIX)) continue;
                
                // Remove Prefix ...
                paramName = paramName.substring(GENERIC_PREFIX.length());
                
                // Extract Resource Location ...
                String resource = paramName.replaceAll("_", "/");
                
                // Add into Config Manager ...
                ConfigManager.getInstance().overrideResourceLocation(resource, e.getValue());
            }
        }
        
        // Create Processor ...
        this.processor = new CircuitBreaker(parameters);
    }
    
    /**
     * shutdown
     * 
     * @throws CalloutException
     */
    public void shutdown() throws CalloutException
    {
        // Delegates to the CircuitBreaker that runs the workers; a CalloutException from it
        // propagates to the caller.
        if (processor != null) processor.shutdown();
    }
    
    /**
     * setMBean
     */
    public void setMBean(GatewayStats mbean)
    {
        // Workers read this outer field when they run, not when they are created, so replacing it
        // also affects workers already queued.
        this.mbean = mbean;
    }
    
    /**
     * getName
     */
    public String getName()
    {
        return name;
    }

    /**
     * process
     * 
     * @param messageContents
     */
    public void process(String channel, Map<String, Object>  messageContents)
    {
        // Declare ...
        InboundWorker worker = null;
        
        // Interact Inbound Gateway ...
        if (gatewayImpl instanceof IGateway)
        {
            // Create Container ...
            worker = new InteractInboundGateway(channel, messageContents);
        }
        
        // OMO Inbound Gateway V1 ...
        else if (gatewayImpl instanceof InboundGateway)
        {
            // Create Container ...
            worker = new OMOInboundGatewayV1Container(channel, messageContents);
        }

        // OMO Inbound Gateway V2 ...
        else if (gatewayImpl instanceof InboundGateway2)
        {
            // Create Container ...
            worker = new OMOInboundGatewayV2Container(channel, messageContents);
        }
        
        // Check ...
        if (worker == null) return;
        
        // Enqueue Worker ...
        this.processor.submit(worker);
        
        // Status ...
        worker.getStatus();
    }
    
    
    /**
     * InboundWorker
     */
    private abstract class InboundWorker extends BaseInteractCallable<Void>
    {
        /**
         * Private Members
         */
        private final String                channel;
        /**
         * The map is kept by reference, so changes the caller makes after process returns may be
         * seen when the worker runs.
         */
        private final Map<String, Object>   messageContents;
        
        /**
         * Protected Constructs
         */
        protected InboundWorker(String channel, Map<String, Object> messageContents)
        {
            this.channel = channel;
            this.messageContents = messageContents;
        }

        /**
         * Records receipt, takes the start time, runs invoke, then passes the start time to
         * messageProcessed; if invoke throws, messageProcessed is skipped and the exception leaves
         * call.
         */
        @Override
        public Void call() throws Exception
        {
            // Message Received ...
            mbean.messageReceived();
            
            // Track Time ...
            long ts = System.currentTimeMillis();
            
            // Trace ...
            if (_logger.isTraceEnabled())
            {
                // The map is rendered to text only when trace is on, which avoids building a
                // possibly large string for every message.
                _logger.trace("Processing activities from channel " + channel + ": " + messageContents.toString());
            }
            
            // Invoke Implementation ...
            invoke(channel, messageContents);
            
            // Message Processed ...
            mbean.messageProcessed(ts);
            
            //
            return null;
        }
        
        /**
         * invoke
         * 
         * @param channel
         * @param messageContents
         */
        protected abstract void invoke(String channel, Map<String, Object> messageContents);
    }

    
    /**
     * InteractInboundGateway
     */
    private class InteractInboundGateway extends InboundWorker
    {
        /**
         * Private Constructs
         */
        private final String    MESSAGE_FIELD_DATA = "data";
        
        /**
         * Protected Constructs
         */
        protected InteractInboundGateway(String channel, Map<String, Object> messageContents)
        {
            super(channel, messageContents);
            
        }

        /* (non-Javadoc)
         * @see com.pridaria.interact.api.activityorchestrator.InboundGatewayContainer.InboundWorker#invoke(java.lang.String, java.util.Map)
         */
        @Override
        protected void invoke(String channel, Map<String, Object> messageContents)
        {
            // Find Data ...
            String json = (String)messageContents.get(MESSAGE_FIELD_DATA);
            
            // Invoke ...
            ((IGateway)gatewayImpl).processData(channel, json);
        }
    }

    
    /**
     * OMOInboundGatewayV1
     */
    private class OMOInboundGatewayV1Container extends InboundWorker
    {
        /**
         * Private Constructs
         */
        private final String MESSAGE_FIELD_SCHEMAVERSION = "schemaVersion";
        /**
         * invoke matches these keys with equalsIgnoreCase, so clientid or CLIENTID also match.
         */
        private final String MESSAGE_FIELD_CLIENTID      = "clientID";
        private final String MESSAGE_FIELD_DATA          = "data";
        private final String MESSAGE_FIELD_FIELDDELIMITER = "fieldDelimiter";
        
        /**
         * Public Constructs
         */
        public OMOInboundGatewayV1Container(String channel, Map<String, Object> messageContents)
        {
            super(channel, messageContents);
        }

        /* (non-Javadoc)
         * @see com.pridaria.interact.api.activityorchestrator.InboundGatewayContainer.InboundWorker#invoke(java.lang.String, java.util.Map)
         */
        @Override
        protected void invoke(String channel, Map<String, Object> messageContents)
        {
            // Attempt to extract Expected Values ...
            String schemaVersion = null;
            // Any of these four stays null when its key is absent and is then passed to the
            // gateway as null.
            String clientID      = null;
            String data          = null;
            String delimiter     = null;
            
            // Bit mask of the keys seen: 0x1 schemaVersion, 0x2 clientID, 0x4 data, 0x8
            // fieldDelimiter. Once all four are set, giving 0xf, the loop stops early.
            byte foundFlag     = 0x0;
            for (Entry<String, Object> e : messageContents.entrySet())
            {
                // Extract ...
                String paramName  = e.getKey();
                Object paramValue = e.getValue();
                
                // schemaVersion
                if (paramName.equalsIgnoreCase(MESSAGE_FIELD_SCHEMAVERSION))
                {
                    foundFlag |= (byte)0x1;
                    // String.valueOf turns a null map value into the text "null" rather than a
                    // null reference.
                    schemaVersion = String.valueOf(paramValue);
                }
                
                // clientID
                if (paramName.equalsIgnoreCase(MESSAGE_FIELD_CLIENTID))
                {
                    foundFlag |= (byte)0x2;
                    clientID = String.valueOf(paramValue);
                }
                
                // data
                if (paramName.equalsIgnoreCase(MESSAGE_FIELD_DATA))
                {
                    // If the map holds two keys that differ only in case, such as data and DATA,
                    // the entry met later in iteration order wins.
                    foundFlag |= (byte)0x4;
                    data = String.valueOf(paramValue);
                }

                // fieldDelimiter
                if (paramName.equalsIgnoreCase(MESSAGE_FIELD_FIELDDELIMITER))
                {
                    foundFlag |= (byte)0x8;
                    delimiter = String.valueOf(paramValue);
                }
                
                // Check ...
                if (foundFlag == (byte)0xf) break;
            }
            
            // Debug ...
            if (_logger.isDebugEnabled())
            {
                // Message Content ...
                StringBuilder msg = new StringBuilder();
                
                // Logging ...
                _logger.info("Processing message with schemaVersion=" + schemaVersion
                         + "; clientID=" + clientID + "; data=" + data);
                _logger.debug("Received message: " + msg.toString());
            }
            
            // Provide to Gateway ...
            ((InboundGateway)gatewayImpl).processData(channel, schemaVersion, clientID, delimiter, data);
        }
    }

    
    /**
     * OMOInboundGatewayV2
     */
    private class OMOInboundGatewayV2Container extends InboundWorker
{
        /**
         * Public Constructs
         */
        public OMOInboundGatewayV2Container(String channel, Map<String, Object> messageContents)
        {
            super(channel, messageContents);
        }

        /* (non-Javadoc)
         * @see com.pridaria.interact.api.activityorchestrator.InboundGatewayContainer.InboundWorker#invoke(java.lang.String, java.util.Map)
         */
        @Override
        protected void invoke(String channel, Map<String, Object> messageContents)
        {
            // Debug ...
            if (_logger.isDebugEnabled())
            {
                // Message Content ...
                StringBuilder info = new StringBuilder();
                // Each entry is appended as "; key=value", so the logged text starts with a
                // separator, e.g. "; a=1; b=2".
                for(Entry<String, Object> e : messageContents.entrySet()) info.append("; ").append(e.getKey()).append("=").append(e.getValue());

                // Logging ...
                _logger.debug("Processing message: " + info.toString());
            }
            
            // Provide to Gateway ...
            ((InboundGateway2)gatewayImpl).processData(channel, messageContents);
        }
    }
}
