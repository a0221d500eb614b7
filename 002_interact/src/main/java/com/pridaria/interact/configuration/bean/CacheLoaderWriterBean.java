/*
 * Holds the settings for a cache loader writer: the class to load, its class path, how and how
 * often writes are flushed, free-form parameters, and one database connection description. The
 * settings come either from explicit constructor arguments or from a ConfigReader that reads the
 * nodes under a base path. Each key is formed by appending a name such as "className" directly to
 * that path, so the path is expected to end with a separator. When read from configuration, an
 * enabled JNDI connection is preferred over a JDBC one, and the class offers getters only, no
 * setters.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.configuration.StringValue;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;
import com.pridaria.interact.configuration.ConfigurationManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * CacheLoaderWriter Bean for cache loader writer.
 * 
 */
public class CacheLoaderWriterBean {

    /**
     * Only this exact, case-sensitive string selects write-through; the reading constructor maps
     * every other value, null included, to WRITE_BEHIND_MODE.
     */
    public static final String WRITE_THROUGH_MODE = "WRITE_THROUGH";
    public static final String WRITE_BEHIND_MODE = "WRITE_BEHIND";

    private String className;
    private String classPath;
    private String writeMode;
    private int writeBatchSize;
    private int maxDelayInSecs;
    private Map<String, String> parameters;
    /**
     * Holds either a JNDIBean or a JDBCBean; it stays null when the configuration has no enabled
     * entry of either kind.
     */
    private BaseDBConnectionBean dbConnBean;

    /**
     * Constructor with explicit settings
     * 
     * @param className
     * @param writeMode
     * @param writeBatchSize
     * @param maxDelayInSecs
     * @param dsName
     * @param dbType
     */
    public CacheLoaderWriterBean(
    	String className
    	, String writeMode
    	, int writeBatchSize
    	, int maxDelayInSecs
    	, String dsName
    	, String dbType)
    {
        this.className = className;
        this.writeMode = writeMode;
        this.writeBatchSize = writeBatchSize;
        this.maxDelayInSecs = maxDelayInSecs;
        
        // A blank data source name (null, empty or whitespace) means no JNDI name, so a JDBCBean
        // is built that carries only the database type and a maxConnection of 0; this constructor
        // leaves classPath and parameters null.
        if (StringUtils.isBlank(dsName))
        {
            this.dbConnBean = new JDBCBean(null, null, null, null, dbType, 0);
        }
        else
        {
            this.dbConnBean = new JNDIBean(dsName, null, null, dbType);
        }
    }

    /**
     * Constructor used when reading configuration file
     * 
     * @param reader
     * @param loaderWriterPath
     * @param errors
     * @throws ConfigurationException
     * @throws EnvironmentException
     */
    public CacheLoaderWriterBean(ConfigReader reader, String loaderWriterPath, ConfigErrors errors) throws ConfigurationException, EnvironmentException
    {
        className = reader.getStringValue(new PropertyPath(loaderWriterPath + "className"), null, null, errors).getValue();
        classPath = reader.getStringValue(new PropertyPath(loaderWriterPath + "classPath"), null, null, errors).getValue();
        writeMode = reader.getDropdownValue(new PropertyPath(loaderWriterPath + "writeMode"), null, null, errors).getValue();
        // Example: a configured "write_through" fails this exact comparison and becomes
        // WRITE_BEHIND.
        if (!WRITE_THROUGH_MODE.equals(writeMode))
        {
            writeMode = WRITE_BEHIND_MODE;
        }
        writeBatchSize = reader
                .getIntValue(new PropertyPath(loaderWriterPath + "batchSize"), null, null, errors).getValue();
        // The raw value read above is passed to ConfigurationManager.getPositiveIntegerSetting
        // together with its key and 100, and that call's result replaces what was read.
        writeBatchSize = ConfigurationManager.getPositiveIntegerSetting(loaderWriterPath + "batchSize", writeBatchSize, 100);

        maxDelayInSecs = reader
                .getIntValue(new PropertyPath(loaderWriterPath + "maxDelayInSecs"), null, null, errors).getValue();
        // Same pattern as the batch size, with 5 passed instead of 100.
        maxDelayInSecs = ConfigurationManager.getPositiveIntegerSetting(loaderWriterPath + "maxDelayInSecs", maxDelayInSecs, 5);

        // read parameters
        String parmNode = loaderWriterPath + "Parameter Data";
        List<String> parameterNames = reader.getBeanKeys(null, new PropertyPath(parmNode));
        // LinkedHashMap keeps the order returned by getBeanKeys and compares keys
        // case-sensitively, unlike the case-insensitive map built by BaseConfigBean.getParameters;
        // a repeated name would keep the last value read.
        parameters = new LinkedHashMap<String, String>();
        for (int x = 0; x < parameterNames.size(); x++)
        {
            String parmName = parameterNames.get(x);
            StringValue parmValue = reader
                    .getStringValue(new PropertyPath(parmNode + "|" + parmName + "|value"), null, null, errors);
            parameters.put(parmName, parmValue.getValue());
        }

        // JNDI settings
        List<String> jndiSettings = reader.getBeanKeys(null, new PropertyPath(loaderWriterPath + "jndiSettings"));
        // Only the first enabled JNDI entry is used: disabled ones are skipped, and the loop
        // breaks after building the bean, so any later enabled entries are ignored.
        for (String jndi: jndiSettings)
        {
            String path = loaderWriterPath + "jndiSettings|" + jndi + "|";
            boolean enabled = reader.getBooleanValue(new PropertyPath(path + "enabled"), null, errors).getValue();
            if (!enabled)
            {
                continue;
            }
            String jndiName = reader.getStringValue(new PropertyPath(path + "jndiName"), null, null, errors).getValue();
            String providerUrl = reader.getStringValue(new PropertyPath(path + "providerUrl"), null, null, errors).getValue();
            String initialContextFactory = reader.getStringValue(new PropertyPath(path + "initialContextFactory"), null, null, errors).getValue();
            String dbType = reader.getDropdownValue(new PropertyPath(path + "type"), null, errors).getValue();
            dbConnBean = new JNDIBean(jndiName, providerUrl, initialContextFactory, dbType);
            break;
        }
        // JDBC entries are consulted only when no enabled JNDI entry produced a bean, and the same
        // first-enabled-wins rule applies here.
        if (dbConnBean == null)
        {
            // JDBC settings
            List<String> jdbcSettings = reader
                    .getBeanKeys(null, new PropertyPath(loaderWriterPath + "jdbcSettings"));
            for (String jndi: jdbcSettings)
            {
                String path = loaderWriterPath + "jdbcSettings|" + jndi + "|";
                boolean enabled = reader.getBooleanValue(new PropertyPath(path + "enabled"), null, errors).getValue();
                if (!enabled)
                {
                    continue;
                }
                String driverClassName = reader
                        .getStringValue(new PropertyPath(path + "driverClassName"), null, null, errors).getValue();
                String databaseURL = reader
                        .getStringValue(new PropertyPath(path + "databaseUrl"), null, null, errors).getValue();
                String asmUser = reader.getStringValue(new PropertyPath(path + "asmUser"), null, null, errors).getValue();
                String asmDataSource = reader.getStringValue(new PropertyPath(path + "asmDataSource"), null, null, errors).getValue();
                String dbType = reader.getDropdownValue(new PropertyPath(path + "type"), null, errors).getValue();
                // A missing maxConnection falls back to 0, as in the explicit-settings constructor.
                Integer maxConnectionValue = reader
                        .getNullableIntValue(new PropertyPath(path + "maxConnection"), null, null, errors).getValue();
                // getNullableIntValue can yield null, which would throw NullPointerException if it
                // were unboxed directly into the int.
                int maxConnection = maxConnectionValue == null ? 0 : maxConnectionValue.intValue();
                dbConnBean = new JDBCBean(driverClassName, databaseURL, asmUser, asmDataSource, dbType, maxConnection);
                break;
            }
        }
    }

    /**
     * Return the cache loader writer's class name
     * 
     * @return cache loader writer's class name
     */
    public String getClassName()
    {
        return className;
    }

    /**
     * Get the cache loader writer's class path (where class file can be found)
     * 
     * @return cache loader writer's class path
     */
    public String getClassPath()
    {
        return classPath;
    }

    public String getWriteMode()
    {
        return writeMode;
    }

    public int getWriteBatchSize()
    {
        return writeBatchSize;
    }

    public int getMaxDelayInSecs()
    {
        return maxDelayInSecs;
    }

    /**
     * Return the configuration parameters used by the cache loader writer
     * 
     * @return configuration parameters used by the cache loader writer
     */
    public Map<String, String> getParameters()
    {
        // Returns the stored map itself, so callers' changes show in this bean; it is null for
        // beans built with the explicit-settings constructor.
        return parameters;
    }
    
    /**
     * @return the dbConnBean
     */
    public BaseDBConnectionBean getDatabaseConnectionBean()
    {
        return dbConnBean;
    }
}
