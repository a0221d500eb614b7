/*
 * Holds a plugin's class name, class path, named string parameters and observation-mode flag, read
 * from the configuration tree. Values are loaded by the six-argument initialize, which the caller
 * invokes with the plugin's own node and its parameter node. The ConfigBean initialize does
 * nothing, so the getters need the six-argument call to have run first.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.BooleanValue;
import com.unica.campaign.core.configuration.ConfigBean;
import com.unica.campaign.core.configuration.ConfigBeanSource;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.configuration.StringValue;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plugin configuration
 *
 */
public class PluginConfigBean implements ConfigBean {

    /**
     * Parameter name to value, in the order getBeanKeys listed the names; initialize adds to it
     * and nothing here clears it.
     */
    private Map<String, String> _parameters = new LinkedHashMap<String, String>();

    private StringValue _className;
    private StringValue _classPath;
    private BooleanValue enableObservationModeOnly;

    /**
     * Reads the plugin settings under topKey and its parameters under parameterKey.
     */
    public void initialize(String topKey, String parameterKey, String partitionName,
            ConfigReader reader, ConfigBeanSource otherBeanSource,
            ConfigErrors errors) throws ConfigurationException,
            EnvironmentException {
    	
    	_className = reader.getStringValue(new PropertyPath(topKey+"|class"),  partitionName, null, errors); 
    	_classPath = reader.getStringValue(new PropertyPath(topKey+"|classPath"),  partitionName, null, errors); 
    	// Each child key of parameterKey is a parameter name whose value sits at
    	// parameterKey|name|value; for example, child timeout maps timeout to the string stored at
    	// parameterKey|timeout|value.
    	List parameterNames=reader.getBeanKeys(partitionName, new PropertyPath(parameterKey)); 
    	for (int x=0;x<parameterNames.size();x++) {
    		String parmName = (String)parameterNames.get(x);
    		StringValue parmValue=reader.getStringValue(new PropertyPath(parameterKey+"|"+parmName+"|value"),  partitionName, null, errors); 
    		_parameters.put(parmName, parmValue.getValue());
    	}
    	// Observation mode only
    	enableObservationModeOnly =reader.getBooleanValue(
    			new PropertyPath(topKey+"|enableObservationModeOnly"),  
    			partitionName, 
    			false,     // Default off
    			errors);      	
    }

	/**
	 * Get name of the plugin class
	 * 
	 * @return name
	 */
	public String getClassName() {
		return _className.getValue();
	}

	/**
	 * Get the plugin class path
	 * 
	 * @return path
	 */
	public String getClassPath() {
		return _classPath.getValue();
	}

	/**
	 * Get plugin parameters
	 * 
	 * @return map of parameter name/value pairs
	 */
	public Map<String, String> getParameters() {
		// Returns the live map, not a copy.
		return _parameters;
	}

    public List<ConfigBean> getDependencies() {
        return Collections.EMPTY_LIST;
    }
    public String getSubkeyEnumerationPath() {
        return null;
    }
    public boolean isUnderPartition() {
        return false;
    }

	/**
	 * Required by ConfigBean but left empty; loading happens in the overload that takes topKey and
	 * parameterKey.
	 */
	public void initialize(String subKey, String partitionName,
			ConfigReader reader, ConfigBeanSource otherBeanSource,
			ConfigErrors errors) throws ConfigurationException,
			EnvironmentException {
		
	}

	/**
	 * Get observation mode only
	 * 
	 * @return observation mode only
	 */
	public boolean isEnableObservationModeOnly() {
		// Unwraps the flag read in initialize, which is false when the property is unset.
		return enableObservationModeOnly.getValue();
	}
	
}
