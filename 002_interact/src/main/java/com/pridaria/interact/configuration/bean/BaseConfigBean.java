package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.ConfigBean;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.configuration.StringValue;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;
import com.pridaria.interact.logging.InteractLogger;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class contains methods that are common to many of the configuration
 * bean classes.
 * 
 */
public abstract class BaseConfigBean implements ConfigBean
{

    /**
     * Shared by every subclass, so debug output from the helpers below is logged under this class
     * rather than the concrete bean.
     */
    private static final InteractLogger LOGGER = InteractLogger.getLogger(BaseConfigBean.class);

    /**
     * Defaults to false; a bean read from a partition subtree must override this to return true.
     */
    public boolean isUnderPartition()
    {
        return false;
    }

    /**
     * Populate the passed in config with properties from the configuration
     * for setting up the resources for using External Callout classes.
     * 
     * @param config
     * @param reader
     * @param partitionName
     * @param path
     * @param errors
     * @throws ConfigurationException
     * @throws EnvironmentException
     */
    protected void populateExternalCalloutConfig(BaseExternalCalloutConfig config, ConfigReader reader, String partitionName, String path, ConfigErrors errors) 
    	throws ConfigurationException, EnvironmentException
    {
        // A null config means the caller wants no callout set up, so nothing is read from the
        // reader and no errors are recorded.
        if(config == null)
        {
            return;
        }
        
        // The path is joined by plain concatenation, so the caller's path must already end with
        // the "|" separator.
        String classname = reader.getStringValue(getPropertyPath(path + "className"), partitionName, null, errors).getValue();
        String classpath = reader.getStringValue(getPropertyPath(path + "classPath"), partitionName, null, errors).getValue();
        
        // Unlike the two settings above, this child node is read with a "|" separator added inside
        // getParameters.
        Map<String, String> parameterMap = getParameters(reader, partitionName, path + "Parameter Data", errors);
        
        config.setClassname(classname);
        config.setClasspath(classpath);
        config.setParameters(parameterMap);
    }
    
    /**
     * Gets the parameters from the beans path
     * 
     * @param reader
     * @param partitionName
     * @param paramNodePath
     * @param errors
     * @throws ConfigurationException
     * @throws EnvironmentException
     */
    protected Map<String, String> getParameters(ConfigReader reader, String partitionName, String paramNodePath, ConfigErrors errors) throws ConfigurationException, EnvironmentException
    {
        // Parameter names are matched case-insensitively and iterate sorted, so two keys differing
        // only in case collapse into one entry and the later value wins.
        Map<String, String> parameterMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        
        PropertyPath paramParentPath = getPropertyPath(paramNodePath);
        // A missing parameter node is a normal case: an empty, still mutable map is returned
        // rather than null, and no error is added.
        if(!reader.hasElement(paramParentPath, partitionName))
        {
            if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("BaseConfigBean():  Partition configuration subkey does not exist:  %s|%s", paramNodePath, partitionName));
            return parameterMap;
        }
        List<String> parameterNames = reader.getBeanKeys(partitionName, paramParentPath);

        for (int x = 0; x < parameterNames.size(); x++)
        {
            String parmName = parameterNames.get(x);
            // Each parameter is a child node whose text lives under "value", e.g. "Parameter
            // Data|timeout|value" for a parameter named timeout.
            StringValue parmValue = reader
                .getStringValue(getPropertyPath(paramNodePath + "|" + parmName + "|value"), partitionName, null, errors);
            parameterMap.put(parmName, parmValue.getValue());
        }
        
        return parameterMap;
    }
    
    /**
     * Create the property path for the given path, logging it when debug is enabled
     * @param path
     * @return <code>PropertyPath</code> for the given path
     */
    protected PropertyPath getPropertyPath(String path)
    {
        // Every path built by subclasses goes through here, so enabling debug traces every
        // configuration key looked up.
        if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("BaseConfigBean():  Checking configuration path:  %s",path));
        return new PropertyPath(path);
    }
}
