package com.pridaria.interact.cache.ehcache;

import com.pridaria.interact.cache.BaseCacheManager;
import com.pridaria.interact.cache.InteractCache;
import com.pridaria.interact.cache.InteractCacheException;
import com.pridaria.interact.cache.ehcache.loaderwriter.CacheInvalidator;
import com.pridaria.interact.cache.ehcache.loaderwriter.CacheLoaderWriterManager;
import com.pridaria.interact.cache.ehcache.loaderwriter.InteractCacheLoaderAdapter;
import com.pridaria.interact.cache.ehcache.loaderwriter.InteractCacheWriterAdapter;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.CacheConfigurationBean;
import com.pridaria.interact.configuration.bean.CacheLoaderWriterBean;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternStatesForAudience;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.services.FileSystemUtil;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.util.LockHolder;
import com.pridaria.interact.util.LockManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.CacheWriterConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.DiskStoreConfiguration;
import net.sf.ehcache.config.FactoryConfiguration;
import net.sf.ehcache.event.CacheEventListenerFactory;
import net.sf.ehcache.management.ManagementService;

/**
 * Initializing InteractCacheManager, configuring event listeners, creation of caching instances and
 * supply them to CacheManager. If the system property <code>interact.ehcache.config</code> names a
 * readable ehcache configuration file, that file is used. In other way will try to initialize
 * cacheManager with platform configurable parameters. The session cache ("InteractCache") and the
 * pattern state cache ("PatternStateCache") are created together with their lock caches, kept
 * internally and supplied to interested parties.
 * <P>
 * Initializing will lead to create <code>CacheManager</code> instances for <code>ehcache</code>
 * itself.
 */
public final class EHCacheManager extends BaseCacheManager {
	
    /**
     * Cache name for keeping session locks
     */
    public static final String SESSION_LOCK_CACHE_NAME = "InteractLockCache";

    /**
     * Cache name for keeping pattern state locks
     */
    public static final String EVENT_PATTERN_STATE_LOCK_CACHE_NAME = "PatternStateLockCache";

    /**
     * Parameter specifying if EHCache is local only or distributed.
     */
    public static final String CACHE_TYPE = "cacheType";

    /**
     * Parameter holding the multicast ip address.
     */
    private static final String MULTICAST_IP_ADDRESS = "multicastIPAddress";

    /**
     * Parameter holding the multicast port.
     */
    private static final String MULTICAST_PORT = "multicastPort";
    
    /**
     * Parameter set to yes to turn on overflow to disk for EHcache
     */
    public static final String OVERFLOW_TO_DISK = "overflowToDisk"; 

    /**
     * Name of the parameter, its value will indicate EHCache disk location, to which elements 
     * will be spilled
     */
    private static final String DISK_STORE = "diskStore";

    /**
     * Name of parameter to specify amount of elements to spill on disk, if overflow to disk exist
     */
    private static final String MAX_ELEMENTS_ON_DISK = "maxElementsOnDisk";

    private final String ASYNC_INTERVAL_MILLIS = "asyncIntervalMillis";
    
    /**
     * Logger
     */
    private static InteractLogger logger = InteractLogger.getLogger(EHCacheManager.class);

    private CacheManager manager;

    /**
     * InteractCache holding sessions
     */
    private InteractCache<String, InteractSession> sessionCache;

    /**
     * InteractCache for session lock holders
     */
    private InteractCache<String, LockHolder> sessionLockCache;

    /**
     * InteractCache for event pattern state
     */
    private InteractCache<IAudienceID, PatternStatesForAudience> patternStateCache;

    /**
     * InteractCache for event pattern state lock holders
     */
    private InteractCache<IAudienceID, LockHolder> patternLockCache;

    /** Public instance singleton. */
    public static EHCacheManager _instance = new EHCacheManager();

    /**
     * Returns instance of this manager
     */
    public static EHCacheManager getInstance() {
        // The instance is created eagerly at class load, and it is uninitialized until initialize
        // is called.
        return _instance;
    }

    /**
     * Instantiates a new Interact cache manager.
     */
    private EHCacheManager() {
    }

    /**
     * Caches registered with this manager are removed from ehcache before the ehcache manager
     * itself is shut down. The base class is shut down in any case, even if initialize never
     * created a manager.
     */
    @Override
    public void shutdown() {
        if(manager != null) {
            Collection<InteractCache<? extends Object,? extends Serializable>> caches = getAllCaches();
            for (InteractCache<? extends Object,? extends Serializable> c : caches) {
                manager.removeCache(c.getName());
            }
            manager.shutdown();
        }
        super.shutdown();
    }
    
    private static final SecureRandom randomGenerator = new SecureRandom();
    
    /**
     * Creates a new, uniquely named directory under the system temp directory
     */
    private static File createTempDir() {
        String tmpdir = System.getProperty("java.io.tmpdir");
        boolean success = false;
        File createdDir;
        do {
            long randNum = randomGenerator.nextLong();
            // Math.abs(Long.MIN_VALUE) is still negative, so that single value is mapped to 0 to
            // keep the directory name free of a minus sign.
            if (randNum == Long.MIN_VALUE) {
                randNum = 0;
            } else {
                randNum = Math.abs(randNum);
            }
            String name = "interact_ehcache" + Long.toString(randNum);
            createdDir = new File(tmpdir, name);
            // An existing name is skipped, and the loop repeats until mkdir succeeds. If the temp
            // directory is not writable, the loop never ends.
            if (!createdDir.exists()) {
                success = createdDir.mkdir();
            }
        } while (!success);
        return createdDir;
    }

    /**
     * Configure disk store in case if overflow to disk is turned on
     *
     * @param configuration
     * @param parameters
     * @return absolute path of the disk store, or null if overflow to disk is off
     */
    private String configureDiskStore(Configuration configuration, Map<String, String> parameters) throws InteractCacheException {
        // Only "Yes" (case-insensitive) turns overflow on. Without it, null is returned and no
        // disk store is added.
        boolean overflowToDisk = "Yes".equalsIgnoreCase(parameters.get(OVERFLOW_TO_DISK));
        String diskStore = null;
        if (overflowToDisk) {
            File diskStoreFile = null;
            diskStore = (overflowToDisk ? parameters.get(DISK_STORE) : null);
            // Without a diskStore parameter, a fresh random directory under java.io.tmpdir is
            // used, so each start gets a different overflow location.
            if (diskStore == null) {
                diskStoreFile = createTempDir();
            } else {
                diskStoreFile = new File(diskStore);
            }
            diskStore = diskStoreFile.getAbsolutePath();
            DiskStoreConfiguration diskStoreConfig = new DiskStoreConfiguration();
            diskStoreConfig.setPath(diskStore);
            configuration.addDiskStore(diskStoreConfig);
            logger.info("The location for EHCache overflow is " + diskStore);
        }
        return diskStore;
    }
    
    private CacheConfigurationBean getLockCacheSettings(CacheConfigurationBean baseCacheConfig, String lockCacheName) {
        // Get the lock cache configuration if one was provided from the settings object
        CacheConfigurationBean lockCacheConfig = ConfigurationManager.getInstance().getCacheConfigurationBean(lockCacheName);
        if (lockCacheConfig == null) {
            // If the user did not specify the lock cache configuration from settings, then create one now
            lockCacheConfig = new CacheConfigurationBean();
        }
        // The lock cache is always placed under the same manager name as the cache it guards.
        lockCacheConfig.setMgrName(baseCacheConfig.getMgrName());
        
        // Maximum number of elements in the lock cache, can be overridden by a system property
        int maxELements = Integer.getInteger(getClass().getName() + "." + lockCacheName + ".maxElements", lockCacheConfig.getMaxElements());
        lockCacheConfig.setMaxElements(maxELements > 0 ? maxELements : 1000);
        
        // TTL for the cache, ie the amount of time since last access that an element may stay in this cache
        // before being removed. Can be overridden by a system property
        int timeout = Integer.getInteger(getClass().getName() + "." + lockCacheName + ".timeoutInSecs", lockCacheConfig.getTimeoutInSecs());
        lockCacheConfig.setTimeoutInSecs(timeout > 0 ? timeout : 5);
        
        return lockCacheConfig;
    }
    
    /**
     * Initialize internal caches "InteractCache" and "PatternStateCache" together with their lock caches
     */
    @Override
    public void initialize(List<String> cacheNames, Map<String, String> parameters) throws InteractCacheException {
        if(logger.isDebugEnabled()) {
            logger.debug("Initializeing EHCacheManager with parameters " + String.valueOf(parameters));
        }
        String multicastGroupAddress = parameters.get(MULTICAST_IP_ADDRESS);
        String multicastGroupPort = parameters.get(MULTICAST_PORT);
        // Any value other than "Local" (case-insensitive), including a missing parameter, selects
        // the distributed RMI setup.
        boolean localOnly = "Local".equalsIgnoreCase(parameters.get(CACHE_TYPE));
        String diskStore = null;
        try {
            // A readable file named by interact.ehcache.config takes precedence over the platform
            // parameters. In that case diskStore stays null, so caches created below get no
            // overflow to disk, but cacheType still decides replication for them.
            InputStream configFromFile = getConfigFromFile();
            if (configFromFile == null) {

                if(logger.isDebugEnabled()) {
                    logger.debug("Initializeing EHCacheManager based on Platform configuration");
                }
                Configuration configuration = new Configuration();
                configuration.setName("InteractCacheManager");
                configuration.updateCheck(false);

                // A distributed setup needs both a peer provider to discover other nodes and a
                // peer listener to receive their replication and bootstrap requests.
                if(!localOnly) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("Initializeing EHCacheManager with distributed setup");
                    }
                    addPeerProvider(multicastGroupAddress, multicastGroupPort, configuration);
                    addPeerListener(configuration);
                }

                // The default cache is built before configureDiskStore runs, so diskStore is still
                // null here and the default cache never overflows to disk. It uses 1000 elements
                // in memory and 300 seconds idle time.
                CacheConfiguration defaultCacheConfiguration = createCacheConfiguration("default", 1000, 300, diskStore);
                configuration.addDefaultCache(defaultCacheConfiguration);

                // This must run before the CacheManager is constructed, because the disk store is
                // part of the Configuration the manager reads.
                diskStore = configureDiskStore(configuration, parameters);

                manager = new CacheManager(configuration);
            } else {
                if(logger.isDebugEnabled()) {
                    logger.debug("Initializeing EHCacheManager with parameters from config file " + configFromFile);
                }

                manager = new CacheManager(configFromFile);
            }
            if (cacheNames.contains("InteractCache")) {
                if(logger.isDebugEnabled()) {
                    logger.debug("Initializeing EHCacheManager for " + " " + "InteractCache");
                }

                CacheConfigurationBean sessionCacheConfig = ConfigurationManager.getInstance().getCacheConfigurationBean("InteractCache");
                sessionCache = new InteractCache<String, InteractSession>(new InteractEHCache<String, InteractSession>(getOrCreateCache(sessionCacheConfig, "InteractCache", localOnly, diskStore), localOnly));
                registerCache(sessionCache);
                
                if(logger.isDebugEnabled()) {
                    logger.debug("Initializeing EHCacheManager for " + " " + SESSION_LOCK_CACHE_NAME);
                }
                CacheConfigurationBean sessionLockConfig = getLockCacheSettings(sessionCacheConfig, SESSION_LOCK_CACHE_NAME);
                // Lock caches always get a null disk store, so they never overflow to disk, even
                // when their base cache does.
                sessionLockCache = new InteractCache<String, LockHolder>(new InteractEHCache<String, LockHolder>(getOrCreateCache(sessionLockConfig, SESSION_LOCK_CACHE_NAME, localOnly, null), localOnly));
                registerCache(sessionLockCache);
            }
            if (cacheNames.contains("PatternStateCache")) {
                if(logger.isDebugEnabled()) {
                    logger.debug("Initializeing EHCacheManager for " + " " + "PatternStateCache");
                }
                CacheConfigurationBean patternCacheConfig = ConfigurationManager.getInstance().getCacheConfigurationBean("PatternStateCache");
                patternStateCache = new InteractCache<IAudienceID, PatternStatesForAudience>(new InteractEHCache<IAudienceID, PatternStatesForAudience>(getOrCreateCache(patternCacheConfig, "PatternStateCache", localOnly, diskStore), localOnly));
                registerCache(patternStateCache);

                if(logger.isDebugEnabled()) {
                    logger.debug("Initializeing EHCacheManager for " + " " + EVENT_PATTERN_STATE_LOCK_CACHE_NAME);
                }
                CacheConfigurationBean patternLockConfig = getLockCacheSettings(patternCacheConfig, EVENT_PATTERN_STATE_LOCK_CACHE_NAME);
                // Lock caches take the manager name of their base cache and their own size and
                // timeout limits; see getLockCacheSettings.
                patternLockCache = new InteractCache<IAudienceID, LockHolder>(new InteractEHCache<IAudienceID, LockHolder>(getOrCreateCache(patternLockConfig, EVENT_PATTERN_STATE_LOCK_CACHE_NAME, localOnly, null), localOnly));
                registerCache(patternLockCache);
            }
        } catch (CacheException | CalloutException ce) {
            throw new InteractCacheException(ce);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Registering EHCacheManager for JMX");
        }
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        // The flags are, in order: registerCacheManager, registerCaches,
        // registerCacheConfigurations, registerCacheStatistics and registerCacheStores. Only
        // configurations, statistics and stores are exposed. This step is reached only when cache
        // creation succeeded, since failures are rethrown above.
        ManagementService.registerMBeans(manager, mBeanServer,
                false, 
                false,
                true,
                true,
                true);

        if(logger.isDebugEnabled()) {
            logger.debug("Initializeing EHCacheManager finished");
        }
    }

    /**
     * Creating EHCache instance or return existing one if such one already exist
     *
     * @throws CalloutException
     */
    private Cache getOrCreateCache(CacheConfigurationBean cacheBean, String cacheName, boolean isLocalOnly, String diskStore) throws CalloutException {
        // Checking if cache already exist
        Cache cache = manager.getCache(cacheName);
        // An existing cache, for example one defined in the configuration file, is returned as is.
        // The bean settings, listeners and loader/writer below are then not applied to it.
        if (cache == null) {
            if(logger.isDebugEnabled()) {
                logger.debug("Creating EHCache instance for " + cacheName);
            }

            // Getting element count and timeout settings
            int maxElementsInMemory = cacheBean.getMaxElements();
            // The timeout is applied as time-to-idle only; see createCacheConfiguration.
            int timeToIdleAndLiveSecs = cacheBean.getTimeoutInSecs();

            // Creating ehcache configuration
            if(logger.isDebugEnabled()) {
                logger.debug("Creating EHCache configuration for " + cacheName);
            }
            CacheConfiguration cacheConfiguration = createCacheConfiguration(cacheName, maxElementsInMemory, timeToIdleAndLiveSecs, diskStore);
            cacheConfiguration.setLogging(true);
            if (cacheConfiguration.isOverflowToDisk()) {
                // -1 means the setting is absent. Unparsable or negative values leave the library
                // default in place, while 0 is passed on.
                int maxElementsOnDisk = -1;
                String maxElementsOnDiskStr = cacheBean.getParameterMap().get("maxElementsOnDisk");
                if (maxElementsOnDiskStr != null) {
                    try {
                        maxElementsOnDisk = Integer.valueOf(maxElementsOnDiskStr);
                    } catch (NumberFormatException e) {
                    }
                }
                if (maxElementsOnDisk >= 0) {
                    cacheConfiguration.setMaxElementsOnDisk(maxElementsOnDisk);
                }
            }

            if (!isLocalOnly) {
                addRMIReplicatorConfiguration(cacheConfiguration, cacheBean);
                addRMIBootstrapCacheLoaderConfiguration(cacheConfiguration);
            }

            // Adding listener
            if(logger.isDebugEnabled()) {
                logger.debug("Adding EHCache listener for " + cacheName);
            }

            addInteractCacheListenerConfiguration(cacheConfiguration, EHCacheEventListenerFactory.class);
            
            CacheLoaderWriterManager loaderWriterMgr = null;
            CacheLoaderWriterBean loaderWriterBean = cacheBean.getLoaderWriter();
            if (loaderWriterBean != null) {
                
                if(logger.isDebugEnabled()) {
                    logger.debug("Adding EHCache loader writer for " + cacheName);
                }
                
                // Allow overrides for the cache loader timeout from the loader writer parameters
                Map<String, String>loaderWriterParams = loaderWriterBean.getParameters();
                // cacheLoaderTimeoutMillis overrides the loader timeout. An unparsable value is
                // logged and ignored.
                if (loaderWriterParams != null && loaderWriterParams.containsKey("cacheLoaderTimeoutMillis")) {
                    String loaderTimeoutStr = loaderWriterParams.get("cacheLoaderTimeoutMillis");
                    try {
                        long loaderTimeout = Long.valueOf(loaderTimeoutStr);
                        cacheConfiguration.setCacheLoaderTimeoutMillis(loaderTimeout);
                    } catch (Exception ex) {
                        logger.warn("Invalid timeout setting for event pattern state cache loader: " + loaderTimeoutStr);
                    }
                }
                
                // This is either a loader or a loader/writer cache
                loaderWriterMgr = new CacheLoaderWriterManager(loaderWriterBean);
                // A writer configuration is added only when the manager actually built a writer; a
                // loader-only bean adds none.
                if (loaderWriterMgr.getWriter() != null) {
                    cacheConfiguration.addCacheWriter(createCacheWriterConfiguration(loaderWriterBean));
                }
            }
            
            // Create cache from configuration
            cache = new Cache(cacheConfiguration);
            if (loaderWriterMgr != null) {
                // Register the cache loader/writer
                InteractCacheLoaderAdapter loader = loaderWriterMgr.getLoader();
                if (loader != null) {
                    // The loader gets an invalidator bound to this very cache before registration,
                    // so it can evict entries from the cache it serves.
                    loader.setCacheInvalidator(new CacheInvalidator(cache));
                    cache.registerCacheLoader(loader);
                }
                
                InteractCacheWriterAdapter writer = loaderWriterMgr.getWriter();
                if (writer != null) {
                    cache.registerCacheWriter(writer);
                }
            }
            
            // Look for option specified for the cache expiry policy
            int expiryReclaimPeriod = 0;
            String expiryReclaimPeriodStr = cacheBean.getParameterMap().get("ExpiryReclaimPeriod");
            if (expiryReclaimPeriodStr != null) {
                try {
                    expiryReclaimPeriod = Integer.parseInt(expiryReclaimPeriodStr);
                } catch(NumberFormatException e) {
                    expiryReclaimPeriod = 0;
                }
            }
            if (expiryReclaimPeriod > 0) {
                manager.addCache(new LRUCache(cache, expiryReclaimPeriod * 60000));
            } else {
                manager.addCache(cache);
            }
        }
        return cache;
    }
    
    /**
     * Builds batched, coalescing writer settings from the bean. MaxDelayInSecs serves both as the
     * longest batch delay and as the pause between retries.
     */
    private CacheWriterConfiguration createCacheWriterConfiguration(CacheLoaderWriterBean writerBean) {
        CacheWriterConfiguration writerConfig = new CacheWriterConfiguration();
        writerConfig.setWriteMode(writerBean.getWriteMode());  // Values should be either write-through or write-behind
        
        // Batch writes to the backing store
        writerConfig.setWriteBatching(true);
        writerConfig.setWriteBatchSize(writerBean.getWriteBatchSize());
        writerConfig.setMinWriteDelay(0);
        writerConfig.setMaxWriteDelay(writerBean.getMaxDelayInSecs());
        
        // Do not limit the write rate
        writerConfig.setRateLimitPerSecond(0);
        // With coalescing, repeated writes of one key in the queue collapse into the latest one.
        writerConfig.setWriteCoalescing(true); // If the same object is written multiple times in the queue, then only keep the most up-to-date change
        
        // In the case of write failure, retry 2 times, waiting the max write delay between attempts
        writerConfig.setRetryAttempts(2);
        writerConfig.setRetryAttemptDelaySeconds(writerBean.getMaxDelayInSecs());
        
        return writerConfig;
    }

    /**
     * Creates a non-eternal LRU cache configuration; overflow to disk is on when a disk store is given
     *
     * @param cacheName
     * @param maxElementsInMemory
     * @param timeToIdleSecs
     * @param diskStore
     */
    private CacheConfiguration createCacheConfiguration(String cacheName, int maxElementsInMemory, int timeToIdleSecs, String diskStore) {
        CacheConfiguration cacheConfiguration = new CacheConfiguration();
        cacheConfiguration.setName(cacheName);
        cacheConfiguration.setMaxElementsInMemory(maxElementsInMemory);
        cacheConfiguration.setEternal(false);
        // Overflow to disk is tied to a non-null disk store path; callers pass null to keep a
        // cache memory-only.
        cacheConfiguration.setOverflowToDisk(diskStore != null);
        cacheConfiguration.setDiskStorePath(diskStore);
        cacheConfiguration.setTimeToIdleSeconds(timeToIdleSecs);
        cacheConfiguration.setMemoryStoreEvictionPolicy("LRU");
        return cacheConfiguration;
    }

    /**
     * Configure RMI replicating listener and add it to supplied cache configuration
     *
     * @param cacheConfiguration
     */
    private void addRMIReplicatorConfiguration(CacheConfiguration cacheConfiguration, CacheConfigurationBean cacheBean) {
        CacheConfiguration.CacheEventListenerFactoryConfiguration rmiReplicatorConfiguration = new CacheConfiguration.CacheEventListenerFactoryConfiguration();
        rmiReplicatorConfiguration.setClass("net.sf.ehcache.distribution.RMICacheReplicatorFactory");

        // Check if the asynchronous replication setting is an integer
        int asyncInterval = 0;
        String asyncIntervalStr = cacheBean.getParameterMap().get(ASYNC_INTERVAL_MILLIS);
        if (asyncIntervalStr != null) {
            try {
                asyncInterval = Integer.valueOf(asyncIntervalStr);
            } catch (Exception ex) {
                asyncInterval = 0;
            }
        }
        
        // Zero or an unparsable asyncIntervalMillis selects synchronous replication. Any other
        // parsed value enables asynchronous replication, with the raw string used as the interval.
        StringBuilder properties = new StringBuilder(asyncInterval == 0 ? "replicateAsynchronously=false," : 
            "replicateAsynchronously=true,asynchronousReplicationIntervalMillis=" + asyncIntervalStr + ",");
        properties.append("replicatePuts=true,");
        properties.append("replicateUpdates=true,");
        // Updates are replicated by copying the value rather than by invalidating the remote
        // entry.
        properties.append("replicateUpdatesViaCopy=true,");
        properties.append("replicateRemovals=true");

        rmiReplicatorConfiguration.setProperties(properties.toString());
        rmiReplicatorConfiguration.setPropertySeparator(",");

        cacheConfiguration.addCacheEventListenerFactory(rmiReplicatorConfiguration);
    }

    /**
     * Add a cache event listener factory of the given class to the cache configuration
     *
     * @param cacheConfiguration
     * @param listenerFactoryClazz
     */
    private void addInteractCacheListenerConfiguration(CacheConfiguration cacheConfiguration, Class<? extends CacheEventListenerFactory> listenerFactoryClazz ) {
    	CacheConfiguration.CacheEventListenerFactoryConfiguration ehCacheListenerConfiguration=new CacheConfiguration.CacheEventListenerFactoryConfiguration();
    	ehCacheListenerConfiguration.setClass(listenerFactoryClazz.getName());
        cacheConfiguration.addCacheEventListenerFactory(ehCacheListenerConfiguration);
    }
    
    /**
     * Add bootstrap loader configuration to pick cache instances from other nodes in cluster
     *
     * @param cacheConfiguration
     */
    private void addRMIBootstrapCacheLoaderConfiguration(CacheConfiguration cacheConfiguration) {
        CacheConfiguration.BootstrapCacheLoaderFactoryConfiguration rmiBootstrapCacheLoaderConfiguration = new CacheConfiguration.BootstrapCacheLoaderFactoryConfiguration();
        rmiBootstrapCacheLoaderConfiguration.setClass("net.sf.ehcache.distribution.RMIBootstrapCacheLoaderFactory");
        // Bootstrapping is synchronous, so a new cache is filled from peers before it is used.
        rmiBootstrapCacheLoaderConfiguration.setProperties("bootstrapAsynchronously=false");
        cacheConfiguration.addBootstrapCacheLoaderFactory(rmiBootstrapCacheLoaderConfiguration);
    }

    /**
     * Adding RMI peer listener in order to support bootstrap cache loader
     *
     * @param configuration
     */
    private void addPeerListener(Configuration configuration) {
        FactoryConfiguration peerListenerConfiguration = new FactoryConfiguration();
        peerListenerConfiguration.setClass("net.sf.ehcache.distribution.RMICacheManagerPeerListenerFactory");
        configuration.addCacheManagerPeerListenerFactory(peerListenerConfiguration);
    }

    /**
     * Adding peer providers for RMI distributed caching in order to notify other nodes
     *
     * @param multicastGroupAddress
     * @param multicastGroupPort
     * @param configuration
     */
    private void addPeerProvider(String multicastGroupAddress, String multicastGroupPort, Configuration configuration) {
        FactoryConfiguration peerProviderConfiguration = new FactoryConfiguration();
        peerProviderConfiguration.setClass("net.sf.ehcache.distribution.RMICacheManagerPeerProviderFactory");
        // Multicast discovery with timeToLive=1 keeps discovery packets within the local subnet. A
        // missing address or port parameter is written into the properties as "null".
        peerProviderConfiguration.setProperties("peerDiscovery=automatic"
                + ",multicastGroupAddress=" + multicastGroupAddress
                + ",multicastGroupPort=" + multicastGroupPort
                + ",timeToLive=1");
        peerProviderConfiguration.setPropertySeparator(",");
        configuration.addCacheManagerPeerProviderFactory(peerProviderConfiguration);
    }

    /**
     * Trying to open the configuration file named by the system property <code>interact.ehcache.config</code>
     *
     * @return stream of the configuration file, or null if not set or not readable
     */
    private InputStream getConfigFromFile() {
        InputStream fis = null;
        String prop = System.getProperty("interact.ehcache.config");

        if (prop == null) {
            return null;
        }

        logger.info("Will try to retrieve ehcache config from:" + prop);
        try {
            File fProp = FileSystemUtil.getValidFile(prop);
            if (!fProp.exists()) {
                // getCanonicalPath can throw an IOException; it is caught below, and null is
                // returned.
                logger.error("The specified ehcache config file does not exist: " + (fProp == null ? "null" : fProp.getCanonicalPath()));
            } else if (fProp.isDirectory()) {
                logger.error("The specified ehcache config file is a directory instead of a file: " + (fProp == null ? "null" : fProp.getCanonicalPath()));
            } else if (!fProp.canRead()) {
                logger.error("The specified ehcache config file cannot be read: " + (fProp == null ? "null" : fProp.getCanonicalPath()));
            } else
                fis = new FileInputStream(fProp);

            // Every failure path leaves fis null, so the caller falls back to the platform
            // configuration.
            if (fis == null)
                logger.error("Unable to read from the specified ehcache config file: " + (fProp == null ? "null" : fProp.getCanonicalPath()));

        } catch (Exception e) {
            logger.error("Failed to read in ehcache config:" + prop, e);
        }
        return fis;
    }

    @Override
    public InteractCache<IAudienceID, PatternStatesForAudience> getPatternStateCache() {
        return patternStateCache;
    }

    public InteractCache<IAudienceID, LockHolder> getPatternLockCache() {
        return patternLockCache;
    }

    @Override
    public InteractCache<String, InteractSession> getSessionCache() {
        return sessionCache;
    }

    public InteractCache<String, LockHolder> getSessionLockCache() {
        return sessionLockCache;
    }

    @Override
    protected LockManager<? extends Object> createLockManager(String cacheName) {
        // Only the two built-in caches have lock managers. Any other name yields null.
        if ("InteractCache".equals(cacheName)) {
            // This relies on initialize having created the matching lock cache; otherwise a null
            // lock cache is passed.
            return EHCacheLockManager.createInstance("InteractCache", sessionLockCache);
        } else if ("PatternStateCache".equals(cacheName)) {
            return EHCacheLockManager.createInstance("PatternStateCache", patternLockCache);
        }
        return null;
    }
    
    public int getTimeoutInSec() {
        CacheConfigurationBean sessionCacheConfig = ConfigurationManager.getInstance().getCacheConfigurationBean("InteractCache");
        int timeout = sessionCacheConfig.getTimeoutInSecs();
        // A timeout of zero or below falls back to 300 seconds, the same value used for the
        // default cache.
        return timeout > 0 ? timeout : 300;
    }
}
