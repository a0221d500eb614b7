package com.pridaria.interact.cache.loaderwriter;

import com.pridaria.interact.cache.ConfigurationLoader;
import com.pridaria.interact.cache.ehcache.loaderwriter.CacheInvalidator;

import java.sql.Connection;

/**
 * This is a dummy class which loads pattern state from the database but does not wire with any cache implementations.
 */
public class DummyPatternStateDatabaseLoaderWriter extends PatternStateDatabaseLoaderWriter {

    private static DummyPatternStateDatabaseLoaderWriter _instance = null;

    /**
     * Every call re-initializes the configuration and replaces the stored instance with a fresh
     * one, so callers never share an instance across calls.
     */
    public static synchronized DummyPatternStateDatabaseLoaderWriter getInstance() throws InteractDataAccessException {
        ConfigurationLoader.initialize(true);
        _instance = new DummyPatternStateDatabaseLoaderWriter();
        _instance.initialize();
        return _instance;
    }

    /**
     * Intentionally empty because this loader is not attached to any cache, so there is nothing to
     * invalidate.
     */
    @Override
    public void setCacheInvalidator(CacheInvalidator cacheInvalidator) {
        // do nothing
    }

    @Override
    public Connection getConnection() throws InteractDataAccessException {
        return super.getConnection();
    }
}
