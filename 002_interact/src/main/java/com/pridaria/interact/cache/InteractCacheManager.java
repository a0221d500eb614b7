package com.pridaria.interact.cache;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.CacheManagerBean;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternStatesForAudience;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.util.LockManager;
import com.pridaria.interact.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * This is the class to manage a collection of InteractCache instances.
 * <p>This manager should be only global instance, which can be retrieved statically. In order to support multiple
 * caching implementations, this manager organizes the implementation by ICacheManager and InteractCache to allow
 * coordinated lifecycle.
 * </p>
 *
 */
public final class InteractCacheManager {

    private static final InteractLogger _logger = InteractLogger.getLogger(InteractCacheManager.class);

    private static InteractCacheManager _instance;

    /**
     * Creates an instance of InteractCacheManager and initialize all encapsulated caches.
     *
     * @throws SystemException in case of any error is encountered while initialize cache manager or caches
     */
    public static synchronized void initialize() throws SystemException {
        // Synchronized and checked for null, so the manager is built only once. If construction
        // throws, _instance stays null and a later call tries again.
        if (_instance == null)
            _instance = new InteractCacheManager();
    }

    /**
     * This method shutdowns the InteractCacheManager and technically all caches encapsulated underneath.
     */
    public static void shutdown() {
        // Does nothing before initialize() has run. _instance is cleared afterwards, so a later
        // initialize() builds the caches again.
        if (_instance != null) {
            _instance.close();
            _instance = null;
        }
    }

    private Map<String, ICacheManager> cacheToMgrMap = new HashMap<String, ICacheManager>();

    private InteractCacheManager() throws SystemException {
        // Optional override of the cache manager per cache, given as "cache:manager;cache:manager"
        String cacheCfgOverride = System.getProperty("com.hcl.interact.cacheCfgOverride");
        // Case-insensitive lookup, so an override for "interactcache" also matches
        // "InteractCache".
        Map<String, String> cfgOverride = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        if (!StringUtils.isBlank(cacheCfgOverride)) {
            String[] indivCfgs = cacheCfgOverride.split(";");
            for (String cfg : indivCfgs) {
                String[] cacheCfg = cfg.split(":");
                // Each entry must have the form "cache:manager". An entry without a colon throws
                // ArrayIndexOutOfBoundsException and stops initialization.
                cfgOverride.put(cacheCfg[0], cacheCfg[1]);
            }
        }

        List<String> cacheNames = ConfigurationManager.getInstance().getCacheManagementBean().getCacheNames();
        Map<String, String> cacheImplementationMap = new HashMap<String, String>();
        for (String cacheName : cacheNames) {
            String mgrName = cfgOverride.get(cacheName);
            if (mgrName == null) {
                mgrName = ConfigurationManager.getInstance().getCacheConfigurationBean(cacheName).getMgrName();

                if (mgrName == null || mgrName.trim().length() == 0) {
                    // With no override and no configured manager name, the cache falls back to the
                    // manager named "EHCache".
                    mgrName = "EHCache";
                }
            }
            cacheImplementationMap.put(cacheName, mgrName);
            if (_logger.isDebugEnabled()) _logger.debug("Use cache manager " + mgrName + " for cache " + cacheName);
        }

        // inverse map
        Map<String, List<String>> cacheMap = new HashMap<String, List<String>>();
        // Inverts cache-to-manager into manager-to-caches so that each manager is initialized once
        // with all of its caches.
        for (Map.Entry<String, String> e : cacheImplementationMap.entrySet()) {
            String cacheName = e.getKey();
            String mgrName = e.getValue();
            List<String> cachesForImplementer = cacheMap.get(mgrName);
            if (cachesForImplementer == null) {
                cachesForImplementer = new ArrayList<String>();
                cacheMap.put(mgrName, cachesForImplementer);
            }
            cachesForImplementer.add(cacheName);
        }

        for (Map.Entry<String, List<String>> e : cacheMap.entrySet()) {
            String mgrName = e.getKey();
            // Get name and class info from configuration manager
            CacheManagerBean mgrBean = ConfigurationManager.getInstance().getCacheManagerBean(mgrName);
            ICacheManager mgr = getManagerInstance(mgrBean);
            // If a manager class cannot be loaded it is skipped, not treated as fatal, and its
            // caches are never mapped, so lookups for them return null.
            if (mgr == null)
                continue;
            List<String> cachesForImplementer = e.getValue();
            if (_logger.isDebugEnabled()) _logger.debug("Initializing cache manager " + mgr.getClass().getName() +
                    " for cache(s) " + cachesForImplementer);
            if (cachesForImplementer == null || cachesForImplementer.size() == 0)
                continue;

            try {
                mgr.initialize(cachesForImplementer, mgrBean.getParameterMap());
                if (_logger.isDebugEnabled()) _logger.debug("Successfully initialized cache manager " + mgrName + " for cache " +
                        cachesForImplementer);

            } catch (InteractCacheException ex) {
                _logger.error("Error initializing cache manager " + mgr.getClass().getName(), ex);
                // A manager that fails to initialize stops the whole construction. Managers that
                // already started are left running and are not shut down.
                throw new SystemException(InteractErrorCode.ERROR_INITIALIZE_CACHE, new String[]{mgrName}, ex);
            }
            for (String cacheName : cachesForImplementer) {
                // Caches are mapped only after their manager has initialized successfully.
                cacheToMgrMap.put(cacheName, mgr);
            }
        }
    }

    private ICacheManager getManagerInstance(CacheManagerBean mgrBean) {
        ICacheManager mgr;
        try {
            mgr = ReflectionUtils.loadClass(mgrBean.getClassName(), mgrBean.getClassPath(),
                    ICacheManager.class, null);
        } catch (Exception e) {
            _logger.error("Unable to instanciate cache manager " + mgrBean.getName() + ", skipped", e);
            return null;
        }
        return mgr;
    }

    /**
     * This method shutdown this manager and technically all caches encapsulated underneath.
     */
    private void close() {
        // A set is used because several caches can share one manager, and each manager should be
        // shut down only once.
        Set<ICacheManager> mgrs = new HashSet<ICacheManager>(cacheToMgrMap.values());
        for (ICacheManager mgr : mgrs) {
            try {
                mgr.shutdown();
            } catch (InteractCacheException e) {
                _logger.error("Error shutting down cache manager " + mgr);
            }
        }
    }


    /**
     * Returns the instance of lock manager used for the specific cache.
     * @param cacheName cache name for which the lock manager is retrieved.
     * @return lock manager for the specific cache or null if it cannot be found.
     */
    public static LockManager<? extends Object> getCacheLockManager(String cacheName) {
        // Throws NullPointerException if called before initialize(), unlike the cache getters
        // below, which return null.
        ICacheManager mgr = _instance.cacheToMgrMap.get(cacheName);
        return (mgr == null) ? null : mgr.getCacheLockManager(cacheName);
    }


    /**
     * Return the session cache configured.
     * @return session cache configured or null if it cannot be found.
     */
    public static InteractCache<String, InteractSession> getSessionCache() {
        // Returns null when no manager is mapped to the session cache name, including when that
        // manager could not be loaded.
        if ( _instance != null && _instance.cacheToMgrMap != null && _instance.cacheToMgrMap.get(ICacheManager.SESSION_CACHE_NAME) != null )
            return _instance.cacheToMgrMap.get(ICacheManager.SESSION_CACHE_NAME).getSessionCache();
        return null;
    }
    
    /**
     * Return the pattern state cache configured.
     * @return pattern state cache configured or null if it cannot be found.
     */
    public static InteractCache<IAudienceID, PatternStatesForAudience> getPatternStateCache() {
        if ( _instance != null && _instance.cacheToMgrMap != null && _instance.cacheToMgrMap.get(ICacheManager.EVENT_PATTERN_STATE_CACHE_NAME) != null )
            return _instance.cacheToMgrMap.get(ICacheManager.EVENT_PATTERN_STATE_CACHE_NAME).getPatternStateCache();
        return null;
    }

}
