package com.pridaria.interact.cache;

import com.unica.campaign.core.configuration.ConfigBeanManager;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.manager.security.AbstractSuiteSecurityManager;
import com.unica.manager.web.auth.data.USMDBAccess;
import com.pridaria.interact.cache.loaderwriter.InteractDataAccessException;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.InteractConfigBeanManifest;
import com.pridaria.interact.configuration.InteractConfigBeanPolicy;
import com.pridaria.interact.configuration.bean.BaseDBConnectionBean;
import com.pridaria.interact.configuration.bean.CacheConfigurationBean;
import com.pridaria.interact.configuration.bean.CacheLoaderWriterBean;
import com.pridaria.interact.configuration.bean.CacheManagerBean;
import com.pridaria.interact.configuration.bean.DataSourceConfigWithLoader;
import com.pridaria.interact.configuration.bean.JDBCBean;
import com.pridaria.interact.configuration.bean.JNDIBean;
import com.pridaria.interact.configuration.bean.ProfileBean;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.dbaccess.DBConnectionConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * This is the configuration loader for UCIS.
 */
public class ConfigurationLoader {

    private static final InteractLogger _logger = InteractLogger.getLogger(ConfigurationLoader.class);

    /**
     * Stays null until initialize or initializeJUnitMode succeeds, so getInstance() returns null
     * before that point.
     */
    private static ConfigurationLoader _instance;
    public static ConfigurationLoader getInstance() {
         return _instance;
    }

    private static boolean _initialized = false;

    /**
     * Constructs the configuration loader for UCIS, which should be created once.
     * You can use getInstance() to retrieve the singleton instance created from
     * standalone mode. If this class has already been initialized, this method
     * call will be no-op.
     *
     * @param standaloneMode flag indicate if DIH is hosted in standalone runtime. If 'false' indicates
     * the DIH has been run in a web-container
     * @throws InteractDataAccessException if the initialization fails
     */
    public static synchronized void initialize(boolean standaloneMode) throws InteractDataAccessException {

        // Only the first successful call takes effect, and later calls are ignored even when they
        // pass a different standaloneMode. A failed call leaves the flag false, so a later call
        // can try again.
        if (_initialized) {
            return;
        }
        try {
            _instance = new ConfigurationLoader(standaloneMode);
            _initialized = true;
        } catch (Exception e) {
            _logger.error("Error while initializing ConfigurationLoader", e);
            // Checked and runtime failures alike are rethrown as InteractDataAccessException,
            // without wrapping one that already has that type.
            if (e instanceof InteractDataAccessException) {
                throw (InteractDataAccessException) e;
            }
            else {
                throw new InteractDataAccessException(e);
            }
        }
    }


    /**
     * This method should only be used for junit test cases only to provide a convenient way to feed in
     * a test instance of ConfigurationLoader into the framework.
     *
     * @param loader ConfigurationLoader instance which is usually a faked instance used by junit test cases
     */
    public static synchronized void initializeJUnitMode(ConfigurationLoader loader) {
        // Does nothing if the loader was already initialized, so it must be called before
        // initialize() for the test instance to take effect.
        if (_initialized) {
            return;
        }
        _instance = loader;
        _initialized = true;
    }

    /**
     * Lets subclasses, such as test doubles, be built without loading any configuration.
     */
    protected ConfigurationLoader() {
    }

    private ConfigurationLoader(boolean standaloneMode) throws Exception {

        if (standaloneMode) {
            String[] configLocations = {
                    "classpath:manager-service.xml",
                    "classpath:manager-persistence.xml",
                    "classpath:manager-persistence-StandAlone.xml"};

            // The context is not kept; it is built only for its side effects while the
            // configuration beans start.
            new ClassPathXmlApplicationContext(configLocations);

            ConfigBeanManager beanManager = ConfigBeanManager.getInstance();
            ConfigErrors errors = beanManager.initialize(new InteractConfigBeanManifest(), new InteractConfigBeanPolicy());
            List<ConfigErrors.Entry> errorList = errors.getErrorsAndWarnings();
            // Warnings count as well as errors, so a single warning stops startup in standalone
            // mode.
            if (null != errorList && errorList.size() > 0) {
                for (int x = 0; x < errorList.size(); x++) {
                    ConfigErrors.Entry entry = errorList.get(x);
                    _logger.error("Config error for path:" + entry.getPath().getPropertyPathForLog());
                }
                throw new InteractDataAccessException("Error retrieving configuration setting");
            }
            // Runs only after the bean manager has started without errors or warnings.
            ConfigurationManager.initialize();
        }
        else {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Initialized from an application container, so nothing to do");
            }
        }
    }

    /**
     * Retrieve the content of configuration properties associated with this cache manager.
     *
     * @param cacheName cache name to be used to retrieve configuration properties associated with it's cache manager.
     * @throws Exception
     * @return map containing key and value pair of the configuration properties
     */
    public Map<String, String> loadCacheMgrConfiguration(String cacheName) throws Exception {
        CacheManagerBean mgrBean = ConfigurationManager.getInstance().getCacheManagerBean(cacheName);
        Map<String, String> paramMap = mgrBean.getParameterMap();
        return paramMap;
    }

    /**
     * Returns true if pattern state for unknown audience should be persisted. This is not specific to any cache
     * but controlled by a top-level config setting.
     * @return true if pattern states for anonymous audience IDs are persisted
     */
    public boolean doesPersistPatternStatesForAnonymousAudienceID() {
        return ConfigurationManager.getInstance().getServicesBean().getPersistUnknownUserStates();
    }

    /**
     * return the configuration contained for the cache's loader-writer which is needed to load or write the
     * entry into the underlying persistence data store. If the loader-writer is not configured, a null configuration
     * will be returned.
     *
     * @param cacheName cache name to be retrieved with loader-writer configuration
     * @return CacheLoaderWriterConfiguration if the loader-writer is configured, null otherwise
     */
    public CacheLoaderWriterConfiguration getLoaderWriterConfig(String cacheName) {
        CacheConfigurationBean cacheConfigBean = ConfigurationManager.getInstance().getCacheConfigurationBean(cacheName);
        // A cache that has no loader-writer bean gets no loader-writer configuration, and callers
        // must handle null.
        CacheLoaderWriterBean loaderBean = cacheConfigBean.getLoaderWriter();
        if (loaderBean == null)
            return null;

        int maxDelaySecs = loaderBean.getMaxDelayInSecs();
        int maxBatchSize = loaderBean.getWriteBatchSize();
        String writeMode = loaderBean.getWriteMode();
        return new CacheLoaderWriterConfiguration(writeMode, maxDelaySecs, maxBatchSize);
    }

    /**
     * This config class holds settings for loader/writer
     */
    public static class CacheLoaderWriterConfiguration {

        private final int maxDelaySecs;
        private final int maxBatchSize;
        private final String writeMode;

        public CacheLoaderWriterConfiguration(String writeMode, int maxDelaySecs, int maxBatchSize) {
            this.maxDelaySecs = maxDelaySecs;
            this.maxBatchSize = maxBatchSize;
            this.writeMode = writeMode;
        }

        /**
         * returns the maximum delay in seconds permitted between when the entry is modified in the cache and
         * when it is written into database.
         *
         * @return number of seconds as maximum delay for write the cache
         */
        public int getMaxDelaySecs() {
            return maxDelaySecs;
        }

        /**
         * returns the maximum number of entry updates per one batched database interaction.
         *
         * @return number of entry per one batched database interaction
         */
        public int getMaxBatchSize() {
            return maxBatchSize;
        }

        /**
         * returns the write mode
         *
         * @return the write mode
         */
        public String getWriteMode() {
            return writeMode;
        }

    }

    /**
     * Returns the database connection configuration from the cache's persistence configuration. If no configuration
     * is found, null will be returned.
     *
     * @param cacheName cache name to be retrieved with persistence configuration
     * @return DBConnectionConfiguration that defines how to create a database connection if the persistence
     * configuration is found, null otherwise
     */
    public DBConnectionConfiguration getDBConnectionConfig(String cacheName) throws InteractDataAccessException {
        // The result of this call is not used.
        ConfigurationManager.getInstance().getCacheManagementBean();
        CacheConfigurationBean cacheConfigBean = ConfigurationManager.getInstance().getCacheConfigurationBean(cacheName);
        CacheLoaderWriterBean loaderWriterBean = cacheConfigBean.getLoaderWriter();
        if (loaderWriterBean == null) {
            _logger.info("No database connection configuration is created due to the absence of the config bean");
            return null;
        }
        BaseDBConnectionBean dbConnBean = loaderWriterBean.getDatabaseConnectionBean();
        // With no connection bean configured, the connection falls back to the JNDI data source of
        // the runtime system tables, with no provider URL and no context factory.
        if (dbConnBean == null) {
            DataSourceConfigWithLoader systemTablesDS =
                    ConfigurationManager.getInstance().getRuntimeBean().getSystemTablesDataSource();
            String defaultDS = systemTablesDS.getJndiName();
            dbConnBean = new JNDIBean(defaultDS, null, null, systemTablesDS.getType());
        }
        DBConnectionConfiguration dbConfig = null;
        if (dbConnBean instanceof JNDIBean) {
            JNDIBean jndiBean = (JNDIBean) dbConnBean;
            if (_logger.isDebugEnabled()) {
                _logger.debug("Creating an instance of database connection configuration from JNDI setting " + jndiBean.getJndiName());
            }
            dbConfig = DBConnectionConfiguration.createConfigurationWithJNDI(jndiBean.getJndiName(),
                    jndiBean.getProviderUrl(),
                    jndiBean.getInitialContextFactory());
        }
        else if (dbConnBean instanceof JDBCBean) {
            JDBCBean jdbcBean = (JDBCBean) dbConnBean;
            if (_logger.isDebugEnabled()) {
                _logger.debug("Creating an instance of database connection configuration from JNDI setting " +
                        jdbcBean.getAsmUser() + '.' + jdbcBean.getAsmDataSource());
            }
            // Credentials come from the security manager's data source entry for the ASM user, not
            // from the bean itself. Any failure is rethrown as InteractDataAccessException.
            String username = null;
            String password = null;
            try {
                String asmUser = jdbcBean.getAsmUser();
                String asmDS = jdbcBean.getAsmDataSource();
                USMDBAccess dbAccess = AbstractSuiteSecurityManager.getInstance().getDbAccess(
                        asmUser, asmDS);
                username = dbAccess.getDbLogin();
                password = dbAccess.getDecryptedDbPassword();
            } catch (Exception e) {
                _logger.error("Error getting database credential", e);
                throw new InteractDataAccessException("Error getting database credential", e);
            }

            dbConfig = DBConnectionConfiguration.createConfigurationWithJDBC(
                    jdbcBean.getDriverClassName(), jdbcBean.getDatabaseURL(),
                    username, password, jdbcBean.getMaxConnection());

        }

        // Stays null when the bean is neither JNDI nor JDBC, and in that case no type is set.
        if (dbConfig != null)
            dbConfig.setDBType(dbConnBean.getDbType());
        return dbConfig;
    }

    /**
     * Return a map of pattern state table names by audience level.
     *
     * @return map of the pattern state table names, where the key is the audience level and value is the
     *  pattern state table name
     */
    public Map<String, String> getPatternStateTableMap() {
        ConfigBeanManager beanManager = ConfigBeanManager.getInstance();
        // The map holds one entry per configured audience level.
        List<String> audienceLevels = ((ProfileBean) beanManager.getBean(ProfileBean.class)).getAudienceLevels();
        Map<String, String> tableMap = new HashMap<String, String>(audienceLevels.size());
        for (String al : audienceLevels) {
            ProfileForAudienceBean profile = (ProfileForAudienceBean) beanManager.getBean(ProfileForAudienceBean.class, null, al);
            // Any audience level without a profile stops the whole lookup with an unchecked
            // exception, so a partial map is never returned.
            if (profile == null) {
                _logger.error("Error getting configuration for audience level " + al);
                throw new RuntimeException("Error getting configuration for audience level " + al);
            }
            String tableName = profile.getPatternStateTable();
            tableMap.put(al, tableName);
        }
        return tableMap;
    }

    /**
     * return the cache evictor settings. This defines how data stored in the cache should be managed such as when
     * new cache items should be added.
     *
     * @param cacheName Cache name in context for the evictor configuration
     * @return CacheEvictorConfiguration that defines how the cache items will be handled
     */
    public CacheEvictorConfiguration getEvictorConfig(String cacheName) {
        CacheConfigurationBean cacheConfigBean = ConfigurationManager.getInstance().getCacheConfigurationBean(cacheName);
        int maxElements = cacheConfigBean.getMaxElements();
        int timeoutSecs = cacheConfigBean.getTimeoutInSecs();
        return new CacheEvictorConfiguration(maxElements, timeoutSecs);
    }

    /**
     * This config class holds settings for eviction policy vital for manage items in the cache
     */
    public static class CacheEvictorConfiguration {
        private final int maxElementsInCache;
        private final int timeoutSecs;

        public CacheEvictorConfiguration(int maxElementsInCache, int timeoutSecs) {
            this.maxElementsInCache = maxElementsInCache;
            this.timeoutSecs = timeoutSecs;
        }

        /**
         * return the maximum number of elements to be kept in the cache. Once the number of elements in the cache
         * reaches the maximum number, an eviction will be made to reduce the number based on a chosen eviction
         * strategy.
         *
         * @return max number of cache items in the cache
         */
        public int getMaxElementsInCache() {
            return maxElementsInCache;
        }

        /**
         * returns the maximum number of time pass unused in Cache for a cache item to be evicted.
         *
         * @return timeout in seconds
         */
        public int getTimeoutSecs() {
            return timeoutSecs;
        }

    }

}
