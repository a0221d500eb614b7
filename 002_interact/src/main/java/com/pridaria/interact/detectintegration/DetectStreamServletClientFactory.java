/*
 * Caches one StreamServletClient per server URL for the detect integration. Connection settings
 * are read once, when the class loads, from the detect configuration bean. If the configuration
 * service or the bean is absent, clients are created with the client library's own settings.
 * shutdown delegates to the client implementation's static shutdown.
 */
package com.pridaria.interact.detectintegration;

import com.ibm.unica.detect.interact.client.StreamServletClient;
import com.ibm.unica.detect.interact.client.StreamServletClientMultiThreadedImpl;
import com.pridaria.interact.configuration.ConfigurationMonitorService;
import com.pridaria.interact.configuration.bean.DetectConfigurationBean;
import com.pridaria.interact.logging.InteractLogger;

import java.util.concurrent.ConcurrentHashMap;

final public class DetectStreamServletClientFactory {

    private final static InteractLogger logger = InteractLogger.getLogger(DetectStreamServletClientFactory.class);
    
    private DetectStreamServletClientFactory() {
    }
    
    
    private static ConcurrentHashMap<String, StreamServletClient> services = new ConcurrentHashMap<String, StreamServletClient>();
    
    /**
     * Assigned only in the static block below, so configuration changes after class loading do not
     * reach new clients.
     */
    private static DetectConfigData _detectConfig = null;
	static {
		if (ConfigurationMonitorService.getInstance() != null) {
			DetectConfigurationBean bean = ConfigurationMonitorService.getInstance().getDetectConfigurationBean();
			if (bean != null) {
				_detectConfig = bean.getData();
			}
			else {
				_detectConfig = null;
			}
		} else {
			_detectConfig = null;
		}
	}
    

    public static StreamServletClient getService(final String serverURL) throws Exception
    {
        StreamServletClient service = services.get(serverURL);
        // The fast path returns a client already cached for this exact URL string.
        if(service != null) {
            return service;
        }

        if (_detectConfig != null) {
	        // Connection timeout, read timeout and pool size all come from the configuration
	        // captured at class loading.
	        service = StreamServletClientMultiThreadedImpl.getInstance(serverURL, _detectConfig.connectionTimeout, _detectConfig.readTimeout, _detectConfig.connectionPoolSize);
	        if (logger.isDebugEnabled()) {
	        	logger.info("Successfully created detect stream servelet service for :" + serverURL 
	        			+ " , connection timeout=" + _detectConfig.connectionTimeout 
	        			+ " , read timeout=" + _detectConfig.readTimeout); 
	        }
        }
        else {
        	service = StreamServletClientMultiThreadedImpl.getInstance(serverURL);
        	if (logger.isDebugEnabled()) {
	     		logger.info("Successfully created detect stream servelet service for :" + serverURL); 
	     	}
        }
       
        // Two threads can both miss the cache and create a client; putIfAbsent keeps the first one
        // stored, and both callers get that one back from the map.
        services.putIfAbsent(serverURL, service);
        return services.get(serverURL);
    }
    
    public static void shutdown() {
    	// The cache map is not cleared here, so later getService calls for known URLs return the
    	// cached clients.
    	StreamServletClientMultiThreadedImpl.shutdown();
    }
}
