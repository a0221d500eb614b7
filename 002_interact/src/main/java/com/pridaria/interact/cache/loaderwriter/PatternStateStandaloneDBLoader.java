/*
 * Serves as a single shared pattern-state DAO whose table names come from the pattern-state table
 * map in ConfigurationLoader when preInitialize runs.
 */
package com.pridaria.interact.cache.loaderwriter;

import com.pridaria.interact.cache.ConfigurationLoader;
import com.pridaria.interact.dao.jdbc.PatternStateDAOBaseImpl;
import com.pridaria.interact.logging.InteractLogger;

import java.util.HashMap;
import java.util.Map;

public class PatternStateStandaloneDBLoader extends PatternStateDAOBaseImpl {

    private static InteractLogger _logger = InteractLogger.getLogger(PatternStateStandaloneDBLoader.class);
    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static PatternStateStandaloneDBLoader _instance = new PatternStateStandaloneDBLoader();

    public static PatternStateStandaloneDBLoader getInstance() {
        return _instance;
    }

    private PatternStateStandaloneDBLoader() {
    }

    /**
     * Stays empty until preInitialize replaces it, so getTableNames returns no tables before then.
     */
    private Map<String, String> tableMap = new HashMap<String, String>();

    @Override
    protected InteractLogger getLogger() {
        return _logger;
    }

    @Override
    protected void preInitialize() {
        tableMap = ConfigurationLoader.getInstance().getPatternStateTableMap();
    }

    @Override
    protected Map<String, String> getTableNames() {
        return tableMap;
    }

}
