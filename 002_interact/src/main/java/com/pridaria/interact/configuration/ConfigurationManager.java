package com.pridaria.interact.configuration;

import com.unica.campaign.core.configuration.ConfigBeanManager;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.exceptions.BugException;
import com.pridaria.interact.cache.ConfigurationLoader;
import com.pridaria.interact.cache.loaderwriter.InteractDataAccessException;
import com.pridaria.interact.configuration.bean.ActivityOrchestratorBean;
import com.pridaria.interact.configuration.bean.CacheConfigurationBean;
import com.pridaria.interact.configuration.bean.CacheManagementBean;
import com.pridaria.interact.configuration.bean.CacheManagerBean;
import com.pridaria.interact.configuration.bean.ConstraintsBean;
import com.pridaria.interact.configuration.bean.ExternalCalloutBean;
import com.pridaria.interact.configuration.bean.FlowchartBean;
import com.pridaria.interact.configuration.bean.LearningBean;
import com.pridaria.interact.configuration.bean.MonitoringBean;
import com.pridaria.interact.configuration.bean.OfferServingBean;
import com.pridaria.interact.configuration.bean.OffersByRawSQLBean;
import com.pridaria.interact.configuration.bean.OverridePerAudienceBean;
import com.pridaria.interact.configuration.bean.ProfileBean;
import com.pridaria.interact.configuration.bean.ProfileDataServiceBean;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean;
import com.pridaria.interact.configuration.bean.RuntimeBean;
import com.pridaria.interact.configuration.bean.ServicesBean;
import com.pridaria.interact.configuration.bean.SimulatorBean;
import com.pridaria.interact.configuration.bean.TriggeredMessageBean;
import com.pridaria.interact.flowchart.FlowchartEngine;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.InteractServletContext;
import com.pridaria.interact.services.ServicesManager;
import com.pridaria.interact.util.InteractThread;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds initialization and access to the infrastructure's internal configuration infrastructure.
 *
 */

public class ConfigurationManager {
    private static InteractLogger _logger = InteractLogger.getLogger(ConfigurationManager.class);

    private static ConfigurationManager _testImpl = null;	// Needed for unit tests, only
    private static ConfigurationManager _configurationManager;
    /**
     * The flag is read at the start of each refresh pass and is false again at the end of every
     * pass, whether or not it failed.
     */
    private volatile boolean inprocessOfRefresh = false;
    private static List<DynamicConfigChangeListener> listener = new ArrayList<DynamicConfigChangeListener>();
    private static final char SCHEMA_SEPARATOR = '.';

    public static ConfigurationManager getInstance()
    {
        // A registered test instance always takes precedence over the real one.
        if (_testImpl != null) {
            return _testImpl;
        }    	
    	
        return _configurationManager;
    }

    public static void initializeUnitTestMode(ConfigurationManager testImpl) {
    	_testImpl = testImpl;
    }
    
    private static volatile boolean initialized = false;
    private static ConfigurationRefresher _refresher;

    public static synchronized void initialize()
        throws com.unica.campaign.core.exceptions.checked.ConfigurationException, com.unica.campaign.core.exceptions.checked.EnvironmentException
    {

		long startTime = System.currentTimeMillis();

		/**
		 * Create and initialize an instance of ConfigurationManager
		 */
		ConfigurationManager configMgr = new ConfigurationManager();
		configMgr.init();
		// finally assign this configuration manager instance
		_configurationManager = configMgr;
		_logger.info("Total time for configMgr init: " + Math.abs(System.currentTimeMillis() - startTime));

        // Each call rereads the settings, but only the first after a shutdown starts the refresher
        // thread. The method is synchronized so concurrent callers cannot both start one.
        if (!initialized) {
            _refresher = new ConfigurationRefresher();
            _refresher.start();
            initialized = true;
        }
    }

    private static void registerListener() {
    	// Clearing first keeps a repeated registration from adding each listener twice.
    	unregisterListener();
    	listener.add(InteractServletContext.getInstance());
    	listener.add(ServicesManager.getServicesInstance());
    	listener.add(FlowchartEngine.getInstance());
    	listener.add(com.pridaria.interact.treatment.optimization.OptimizerManager.getInstance());
    	//any class want to refresh the changed configuration should register into this list here. As long as implementing DynamicConfigChangeListener
		if (_logger.isDebugEnabled()) {
			_logger.debug("dynamic change listener size: " + listener.size());
		}
    }

    private static void unregisterListener() {
    	if (listener != null) {
    		listener.clear();
    	}
    }
    
    /**
     * This is a daemon-style loop that periodically rebuilds the configuration beans and pushes
     * changed areas to the registered listeners.
     */
    private static class ConfigurationRefresher extends InteractThread
    {
		public ConfigurationRefresher() {        		
            super("ConfigurationRefresher");
        }
        
        public void run() {
        	
        	// register listener first
        	registerListener();
            // Registration runs once per thread start, before the first sleep. Listeners are
            // therefore in place before any refresh can reach them.
            while (true) {
            	// The interval is read from the instance in place at the top of each pass, so a
            	// changed interval only takes effect from the next sleep.
            	int refreshInterval = _configurationManager.getRuntimeBean().getConfigurationRefreshIntervalInMin();
            	if (refreshInterval > 0) {
            		_logger.info("Configuration reloaded, next reloading will happen after "+refreshInterval + " minutes. ");
            	}
            	try {
            		// A zero or negative interval still sleeps 20 minutes and rebuilds the beans,
            		// but the refresh and listener steps below are skipped. For example, an
            		// interval of 5 sleeps 5 * 60 * 1000 = 300000 ms.
            		int refreshIntervalLocal = refreshInterval > 0?refreshInterval:20;
                    Thread.sleep(refreshIntervalLocal * 60 * 1000);
                    
                }
                catch(InterruptedException e) {
                	
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("Configuration refresh stopped");
                    }
                    // An interrupt during the sleep ends the thread for good. No further reload
                    // happens after this.
                    return;
                }
                
				boolean inprocessOfRefresh = ConfigurationManager.getInstance().inprocessOfRefresh;	
                try
                {
                   
                    // Without first re-initializing the ConfigurationManager's config bean structures,
                    // none of the re-refresh logic below will have the new values!!
                    if(_logger.isDebugEnabled()) {
                        _logger.debug("Invoke refresh config data ....");
                    }
            		long startTime = System.currentTimeMillis();

            		// The new manager is fully built before it is published. Readers never see a
            		// half-initialized instance, and if init throws, the previous instance stays
            		// in place.
            		ConfigurationManager configMgr = new ConfigurationManager();
            		configMgr.init();
            		_configurationManager = configMgr;

            		if(_logger.isDebugEnabled()) {
                        _logger.debug("total reinit configuration time: " + Math.abs(System.currentTimeMillis() - startTime));
                    }
            		//1. if refreshInterval is set to zero, don't refresh/reload all setting into cache
            		//2. If ConfigurationSettingsHolder is currently already in process of refresh, dont refresh/reload all setting into cache. 
					// Once the previous thread finishes the current check iteration will refresh the configuration
					if (refreshInterval > 0 && !inprocessOfRefresh) {
						if(_logger.isDebugEnabled()) {
							_logger.debug("start refresh configuration data ... ");
						}
						
						inprocessOfRefresh = true;
						startTime = System.currentTimeMillis();

						//refresh and get changed config belongs to which areas
						EnumSet<ConfigChangeArea> configChangeAreaSet = ConfigurationSettingsHolder.refresh();
						if(_logger.isDebugEnabled()) {
							_logger.debug("config change area " + configChangeAreaSet);
						} 
						// Listeners are only called when refresh reported at least one changed
						// area. A null or empty set means nothing is passed on.
						if (listener!=null && !listener.isEmpty() && configChangeAreaSet != null && !configChangeAreaSet.isEmpty()) {
							//just passe config change areas for listener interested in which areas that run through the loop
							for (DynamicConfigChangeListener theListener : listener) {
								// Each listener gets the whole set and picks the areas it cares
								// about. An exception here ends this pass, and later listeners are
								// not called until the next interval.
								theListener.reinitConfigurationChanges(configChangeAreaSet);
							}
						}
						if(_logger.isDebugEnabled()) {
							_logger.debug("total reinit and refresh time --> " + Math.abs(System.currentTimeMillis() - startTime));
						}
					}
                }
                catch(Exception ex)
                {
                    _logger.error("Error retriving configuration settings", ex);  
                    //Exceptions gets catched here if there were events either in the ConfigurationSettingsHolder or in any of the Components 
                    //which listens to changes on config. Details becomes known once stack trace has been traced in the logs. Lets mark it as 
                    //to false so that next time when there's a change, it automatically gets initiated.
                    inprocessOfRefresh = false;
                }
                //default is false, it set below as it is OUTside THE CATCH BLOCK AND INTENTIONALLY ensures 
                //that setting it to FALSE when gets executed at all scenarios.
                inprocessOfRefresh = false;
            }
        }

    }
    
    private ConfigBeanManager beanManager = null;


    /**
     * This is protected so tests can supply a subclass through initializeUnitTestMode.
     */
    protected ConfigurationManager() {
	}
	
	
   private synchronized void init()
	throws com.unica.campaign.core.exceptions.checked.ConfigurationException, com.unica.campaign.core.exceptions.checked.EnvironmentException
	{
	   
      	ConfigErrors errors = null;

		beanManager = ConfigBeanManager.getInstance();
		errors = beanManager.initialize(
				new InteractConfigBeanManifest(),
				new InteractConfigBeanPolicy()
				);
		
		List<com.unica.campaign.core.configuration.ConfigErrors.Entry> errorList = errors.getErrorsAndWarnings();
		if (errorList != null && errorList.size() > 0) {
		    // TreeSet removes duplicate paths and sorts them for the message. Any error or warning
		    // entry aborts init with a RuntimeException.
		    Set<String> errorMsgs = new TreeSet<String>();
		    for (int x=0; x<errorList.size(); ++x){
		        ConfigErrors.Entry entry = errorList.get(x); 
                String err = entry.getPath().getPropertyPathForLog();
                System.err.println("Config error for path:" + err);
                errorMsgs.add(err);
		    }
		    
		    if (!errorMsgs.isEmpty()) {
		        // The message reads "path" for one entry and "paths" for more, e.g. "Config error
		        // for paths:\nA\nB\n".
		        StringBuilder msg = new StringBuilder("Config error for path").append(errorMsgs.size()>1 ? "s" : "").append(":\n");
                for (String err : errorMsgs) {
                    msg.append(err + "\n");
                }

                throw new RuntimeException(msg.toString());
		    }
		}

		ProfileBean profileBean = getProfileBean();
		// Table names are adjusted per audience level only after the bean tree passed validation,
		// and before the configuration loader starts.
		for(String audienceLevel : profileBean.getAudienceLevels()) {
			ProfileForAudienceBean profileForAudienceBean = getProfileForAudienceBean(audienceLevel);
			profileForAudienceBean.manipulateTableNames(this);//manipulate table name in this call
		}

		//Initialize configuration loader (cache loader writer) for those caches which relies on configuration file instead of DB to load config data.
		try {
			// A data access failure is rethrown unchecked, so init fails as a whole rather than
			// half-loaded.
			ConfigurationLoader.initialize(false);
		} catch (InteractDataAccessException e) {
			throw new RuntimeException(e);
		}

   }


	/**
	 * for troubleshooting, dump the bean tree to the log.
	 */
	public void logBeans()
	{
		if (beanManager == null)
			throw new BugException("Calling logBeans, but ConfigBeanManager not yet initialized");
		beanManager.logBeans();
	}

	public RuntimeBean getRuntimeBean() {
		// Every getter requires init to have run on this instance first, otherwise it throws
		// BugException.
		if (beanManager == null)
			throw new BugException("Calling getConfigBean, but ConfigBeanManager not yet initialized");

		return (RuntimeBean) beanManager.getBean(RuntimeBean.class);
	}

	public ProfileBean getProfileBean() {
		if (beanManager == null)
			throw new BugException("Calling getConfigBean, but ConfigBeanManager not yet initialized");

		return (ProfileBean) beanManager.getBean(ProfileBean.class);
	}

	public ProfileForAudienceBean getProfileForAudienceBean(String key) {
		if (beanManager == null)
			throw new BugException("Calling getConfigBean, but ConfigBeanManager not yet initialized");

		return (ProfileForAudienceBean) beanManager.getBean(ProfileForAudienceBean.class, null, key);
	}


	public FlowchartBean getFlowchartBean() {
		if (beanManager == null)
			throw new BugException("Calling getConfigBean, but ConfigBeanManager not yet initialized");

		return (FlowchartBean) beanManager.getBean(FlowchartBean.class);
	}

	public ExternalCalloutBean getExternalCalloutBean(String calloutName) {
		if (beanManager == null)
			throw new BugException("Calling getConfigBean, but ConfigBeanManager not yet initialized");

		return (ExternalCalloutBean) beanManager.getBean(ExternalCalloutBean.class, null, calloutName);
	}

	public LearningBean getLearningBean(){
		if (beanManager == null)
			throw new BugException("Calling getConfigBean, but ConfigBeanManager not yet initialized");
		return (LearningBean) beanManager.getBean(LearningBean.class);
	}
	
	public ServicesBean getServicesBean() {
		if (beanManager == null)
			throw new BugException("Calling getConfigBean, but ConfigBeanManager not yet initialized");
		
		return (ServicesBean) beanManager.getBean(ServicesBean.class);
	}
	
	public MonitoringBean getMonitoringBean() {
		if (beanManager == null)
			throw new BugException("Calling getConfigBean, but ConfigBeanManager not yet initialized");
		
		return (MonitoringBean) beanManager.getBean(MonitoringBean.class);
	}
	
	public OfferServingBean getOfferServingBean(){
		if (beanManager == null)
			throw new BugException("Calling getConfigBean, but ConfigBeanManager not yet initialized");
		return (OfferServingBean) beanManager.getBean(OfferServingBean.class);
	}
	
	public OverridePerAudienceBean getOverridePerAudienceBean(String audienceName){
		if (beanManager == null)
			throw new BugException("Calling getConfigBean, but ConfigBeanManager not yet initialized");
		return (OverridePerAudienceBean) beanManager.getBean(OverridePerAudienceBean.class, null, audienceName);
	}
	
	public OffersByRawSQLBean getOffersByRawSQLBean(String audienceName) {
		if (beanManager == null)
			throw new BugException("Calling getConfigBean, but ConfigBeanManager not yet initialized");
		return (OffersByRawSQLBean) beanManager.getBean(OffersByRawSQLBean.class, null, audienceName);
	}
	
	public ProfileDataServiceBean getProfileDataSourceBean(String dataServiceName) {
		if (beanManager == null)
			throw new BugException("Calling getConfigBean, but ConfigBeanManager not yet initialized");
		return (ProfileDataServiceBean) beanManager.getBean(ProfileDataServiceBean.class, null, dataServiceName);
	}
	
	public ConstraintsBean getConstraintsBean() {
		if (beanManager == null)
			throw new BugException("Calling getConfigBean, but ConfigBeanManager not yet initialized");
		
		return (ConstraintsBean) beanManager.getBean(ConstraintsBean.class);
	}
	
	public CacheManagementBean getCacheManagementBean() {
		if (beanManager == null)
			throw new BugException("Calling getConfigBean, but ConfigBeanManager not yet initialized");
		
		return (CacheManagementBean) beanManager.getBean(CacheManagementBean.class);
	}
	
	public CacheManagerBean getCacheManagerBean(String cacheConfigurationName) {
		if (beanManager == null)
			throw new BugException("Calling getConfigBean, but ConfigBeanManager not yet initialized");
		
		return (CacheManagerBean) beanManager.getBean(CacheManagerBean.class, null, cacheConfigurationName);
	}
	
	public CacheConfigurationBean getCacheConfigurationBean(String cacheInstanceName) {
		if (beanManager == null)
			throw new BugException("Calling getConfigBean, but ConfigBeanManager not yet initialized");
		
		// This returns null when no bean of that name is configured, instead of failing like the
		// other getters.
		if (beanManager.isBeanAvailable(CacheConfigurationBean.class, null, cacheInstanceName)) {
			return (CacheConfigurationBean) beanManager.getBean(CacheConfigurationBean.class, null, cacheInstanceName);
		}
		
		return null;
	}
	
	public TriggeredMessageBean getTriggeredMessageBean() {
		if (beanManager == null)
			throw new BugException("Calling getConfigBean, but ConfigBeanManager not yet initialized");
		
		return (TriggeredMessageBean) beanManager.getBean(TriggeredMessageBean.class);
	}
	
	public ActivityOrchestratorBean getActivityOrchestratorBean() {
		if (beanManager == null)
			throw new BugException("Calling getConfigBean, but ConfigBeanManager not yet initialized");
		
		return (ActivityOrchestratorBean) beanManager.getBean(ActivityOrchestratorBean.class);
	}

	public SimulatorBean getSimulatorBean() {
		if (beanManager == null)
			throw new BugException("Calling getConfigBean, but ConfigBeanManager not yet initialized");

		return (SimulatorBean) beanManager.getBean(SimulatorBean.class);
	}

    public static synchronized void shutdown()
        throws com.unica.campaign.core.exceptions.checked.ConfigurationException
    {
    	// Before initialize this does nothing. Afterwards it drops all listeners, then stops the
    	// refresher thread.
    	if (_refresher != null) {
    		unregisterListener();
    		_refresher.shutdown();
    		initialized = false;
    	}
    }

    /**
     * if a tableName is not appropriately qualified with a schema name, then apply
     * the schemaName to the table name.
     *  
     * @param tableName table name to use if not qualified
     * @param schemaName value to prepend to tableName if not qualified
     * @return tableName, prefixed with a schema name if it was non-qualified
     */
    public static String getTableNameWithSchema(String tableName, String schemaName)
    {
        // A null tableName comes back as null.
        String retVal = tableName;

        // Only names without a dot get the schema. For example, "CUST" with "dbo" gives
        // "dbo.CUST". "x.CUST" is returned unchanged, and a null schema leaves the name as is.
        if (tableName != null && tableName.indexOf(SCHEMA_SEPARATOR) < 0)
        {
            if (schemaName != null)
            {
                retVal = schemaName + SCHEMA_SEPARATOR + tableName;
            }
        }

        return retVal;
    }

    /**
     * determine the schemaName for a table.
     * <ul>
     * <li>if the tableName is unqualified, and a schemaName is given, use that
     * <li>if the tableName is unqualified, and there is no schemaName, then return null (no schema name)
     * <li>if the tableName is qualified, then return everything in front of the dot
     * <li>if the tableName has a leading dot, then return ""
     * </ul>
     *
     * @param tableName table name to use if not qualified
     * @param schemaName value to prepend to tableName if not qualified
     * @return the schema name, "" for a leading dot, or null if the name is unqualified
     */
    public static String getSchemaName(String tableName, String schemaName) {
        // take care of existing code convention of using dot when qualified, etc...
        String name = getTableNameWithSchema(tableName, schemaName);
        // tableName must not be null here, because the qualified name is dereferenced directly.
        int index = name.indexOf(SCHEMA_SEPARATOR);

        // index less than 0 (-1, character not present) means its unqualified,
        // return null 
        if (index < 0) {
            return null;
        }

        // if index == 0, then schemaName is leading dot
        // returning "" follows the convention of internal code
        if (index == 0) {
            return "";
        }

        // if we have a qualified name, take the stuff to the left of the dot
        // as the schemaName
        return name.substring(0, index);
    }

    public static int getPositiveIntegerSetting(String path, int configuredValue, int defaultValue) {
    	// Zero and negative values fall back to the default. For example, -5 with default 10
    	// returns 10, while 3 stays 3.
    	if (configuredValue <= 0) {
    		_logger.warn("The configured value "+configuredValue+" for setting "+path+" is invalid, which has to be a positive integer. Use default value: "+defaultValue);
    		configuredValue = defaultValue;
    	}
    	
    	return configuredValue;
    }
}
