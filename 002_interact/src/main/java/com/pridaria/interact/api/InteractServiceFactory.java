package com.pridaria.interact.api;

import com.pridaria.interact.logging.InteractLogger;

public class InteractServiceFactory
{
	
	private static final InteractLogger _logger = InteractLogger.getLogger(InteractServiceFactory.class);

    private static InteractService impl;

    /**
     * Access the implementation of the InteractService. If the implementation already exists, it is returned.
     * <p>If the system property com.ibm.interact.offerOrchJar is set, the implementation is loaded as a plugin
     * from that jar file. Otherwise, or if loading fails, an InteractServiceImpl instance is created.</p>
     */
    public synchronized static InteractService getServiceImpl()
    {
        // Method is synchronized, so only one implementation is ever created and every caller gets
        // the same instance.
        if(null == impl)
        {
        	String offerOrchestJar = System.getProperty("com.ibm.interact.offerOrchJar");
    		_logger.info(">>>>>>Load offerOrchestJar system property from external jar file -> " + offerOrchestJar);
        	if( offerOrchestJar != null )
        	{
        		try{
					_logger.info("Loading InteractService from external jar file -> " + offerOrchestJar);
					String interactServicePlugin = "Implementation-ServicePlugin";
					String interactServiceVersion = "Implementation-Version";

					// The jar's manifest attributes name the plugin class and its version.
					PluginLoader pluginLoader = new PluginLoader(offerOrchestJar, interactServiceVersion);
					pluginLoader.init();
					impl = pluginLoader.loadPlugin(interactServicePlugin, InteractService.class);
					
					_logger.info("Use an external instance InteractService with the implementation of " + impl.getClass().getName());
		        	return impl;
				}catch(Throwable t){
					t.printStackTrace();
					_logger.error("Plugin load Error "+t.getMessage());
				}
        	}
        	
        	// Reached when the property is unset or the plugin load failed. A failed load is not
        	// retried, because impl is then set to the default.
        	if( impl == null)
        		impl = new InteractServiceImpl();

        	_logger.info("Use an instance InteractService with the implementation of " + impl.getClass().getName());
        }
        return impl;
    }
    
}
