/*
 * Reads one data source's settings (JNDI name, schema, type and two connection retry values) from
 * configuration under a given key and partition, and exposes them as plain values. initialize must
 * run before any getter, because each getter dereferences a field that stays null until then and
 * would throw NullPointerException. When debug logging is on, the name, schema and type that were
 * read are logged.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.ConfigBeanSource;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.IntValue;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.configuration.StringValue;
import com.unica.campaign.core.configuration.validation.NotLessThanIntValidator;
import com.unica.campaign.core.configuration.validation.NotNullOrEmptyStringValidator;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.logging.InteractLogger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

/**
 * Base configuration bean for JNDI and configurable JDBC Datasources. Datasource config is created from configuration file info.
 */
public class DataSourceConfig
{
    private static final InteractLogger _logger = InteractLogger.getLogger(DataSourceConfig.class);

    // Data Source config params
    private StringValue jndiName;
    /**
     * Each field keeps the value wrapper returned by the ConfigReader, and the getters unwrap it
     * on every call.
     */
    private StringValue schema;
    private StringValue type;
    private IntValue connectionRetryPeriod;
    private IntValue connectionRetryDelay;

    public void initialize(String subKey, boolean required, String partitionName, ConfigReader reader, ConfigBeanSource otherBeanSource,
            ConfigErrors errors) throws ConfigurationException, EnvironmentException
    {
        // Only the JNDI name is validated as non-empty, and only when required is true; with
        // required false a null validator is passed for it.
        NotNullOrEmptyStringValidator nullValidator = required ? new NotNullOrEmptyStringValidator() : null;

        // Keys are built as subKey plus "|name"; for example, subKey "a|b" reads "a|b|jndiName"
        // and "a|b|schema".
        jndiName = reader.getStringValue(new PropertyPath(subKey + "|jndiName"), partitionName, nullValidator, errors);
        schema = reader.getStringValue(new PropertyPath(subKey + "|schema"), partitionName, null, errors);
        type = reader.getDropdownValue(new PropertyPath(subKey + "|type"), partitionName, errors);
        // Both retry settings are checked with NotLessThanIntValidator(-1), so -1 is the lowest
        // value this validator admits.
        connectionRetryPeriod = reader.getIntValue(new PropertyPath(subKey + "|connectionRetryPeriod"), partitionName, new NotLessThanIntValidator(-1), errors);
        connectionRetryDelay = reader.getIntValue(new PropertyPath(subKey + "|connectionRetryDelay"), partitionName, new NotLessThanIntValidator(-1), errors);
        
        // The check skips building the formatted strings when debug output is off; the retry
        // values are never logged here.
        if (_logger.isDebugEnabled())
        {
            String format = subKey + ":%s: %s";
            _logger.debug(String.format(format,"jndiName", jndiName.getValue()));
            _logger.debug(String.format(format,"schema", schema.getValue()));
            _logger.debug(String.format(format,"type", type.getValue()));
        }
    }

    private void testDataSource()
    {
        // Check if we can retrieve tables from the configured database
        Connection conn = null;
        ResultSet rs = null;
        try
        {
            conn = DataSourceUtil.getConnection(jndiName.getValue());
            DatabaseMetaData dbMetaData = conn.getMetaData();
            _logger.debug("Database is: " + dbMetaData.getDatabaseProductName() + " "
                    + dbMetaData.getDatabaseProductVersion());
            rs = dbMetaData.getTables(null, schema.getValue(), null, new String[] {"TABLE"});
            String format = "Table: %s.%s";
            while (rs.next())
            {
                _logger.debug(String.format(format, rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME")));
            }
        }
        catch (Exception e)
        {
            _logger.error("Error checking the connectivity with data source " + this.jndiName.getValue(), e);
        }
        finally
        {
            DataSourceUtil.closeResultSet(rs);
            DataSourceUtil.closeConnection(conn, true);
        }
    }

    public String getJndiName()
    {
        return jndiName.getValue();
    }

    public String getSchema()
    {
        return schema.getValue();
    }

    public String getType()
    {
        return type.getValue();
    }

    public int getConnectionRetryPeriod()
    {
        return connectionRetryPeriod.getValue();
    }
    public int getConnectionRetryDelay()
    {
        return connectionRetryDelay.getValue();
    }
}
