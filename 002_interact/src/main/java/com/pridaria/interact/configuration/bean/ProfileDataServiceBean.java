/*
 * Reads one profile data service entry of an audience level: its enabled flag, implementing class
 * name, class path, priority and free-form parameters. The six-argument initialize builds every
 * path from the audience level key and the service's node key, which also becomes the service
 * name. The ConfigBean initialize is empty, so values are loaded only through the six-argument
 * call. getProfileDataServiceConfig passes the unwrapped values and the parameter map to a new
 * ProfileDataServiceConfig.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.BooleanValue;
import com.unica.campaign.core.configuration.ConfigBean;
import com.unica.campaign.core.configuration.ConfigBeanSource;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.IntValue;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.configuration.StringValue;
import com.unica.campaign.core.configuration.validation.NotNegativeIntValidator;
import com.unica.campaign.core.configuration.validation.NotNullOrEmptyStringValidator;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Bean for configuration parameters in the profile path with profileDataService elements
 *
 */
public class ProfileDataServiceBean implements ConfigBean {
    /**
     * Parameter name to string value, in the order getBeanKeys returns the names under Parameter
     * Data.
     */
    private Map<String, String> _parameters=new LinkedHashMap<String,String>();

    private String _name;
    private StringValue _className;
    private StringValue _classPath;
    private BooleanValue _enabled;
    private IntValue _priority;

    public List<ConfigBean> getDependencies() {
        return Collections.EMPTY_LIST;
    }

    public String getSubkeyEnumerationPath() {
        return null;
    }

    public void initialize(String subKey, 
                           String parameterKey, 
                           String partitionName,
                           ConfigReader reader, 
                           ConfigBeanSource otherBeanSource,
                           ConfigErrors errors) throws ConfigurationException, EnvironmentException {        
        // Ends with a separator so property names can be appended directly; for example, subKey
        // Customer and parameterKey Lookup give profile|Audience Levels|Customer|Profile Data
        // Services|Lookup|enabled.
        String beanKey = "profile|Audience Levels|"+subKey+"|"+"Profile Data Services"+"|"+parameterKey+"|";
        _name=parameterKey;
        
        // Defaults to true, so a service node without this property counts as enabled.
        _enabled= reader.getBooleanValue(new PropertyPath(beanKey+"enabled"),partitionName, true, errors);

        // The class name has no default and must be non-empty, while the class path read next may
        // be left unset.
        _className = reader.getStringValue(new PropertyPath(beanKey+"className"), partitionName,
                   null, new NotNullOrEmptyStringValidator(), errors);
        _classPath = reader.getStringValue(new PropertyPath(beanKey+"classPath"), partitionName, null, errors);
        // Defaults to 200 when unset and must not be negative.
        _priority  = reader.getIntValue(new PropertyPath(beanKey+"priority"), partitionName, 200, new NotNegativeIntValidator(), errors);
        // Parameters live one level down, under this node's Parameter Data child, each at
        // Parameter Data|name|value.
        String parmNode=beanKey+"Parameter Data";
        List<String> parameterNames=reader.getBeanKeys(partitionName, new PropertyPath(parmNode)); 
        for (String parmName : parameterNames) {
            StringValue parmValue=reader.getStringValue(new PropertyPath(parmNode+"|"+parmName+"|value"),  
                                                        partitionName, null, errors); 
            _parameters.put(parmName, parmValue.getValue());
        }
    }
    
    public boolean isUnderPartition() {
        return false;  
    }

    public String getName() {
        return _name;
    }

    public String getClassName() {
        return _className.getValue();
    }

    public String getClassPath() {
        return _classPath.getValue();
    }
    
    public Map<String, String> getParameters() {
        return _parameters;
    }

    public boolean isEnabled() {
        return _enabled.getValue();
    }

    public int getPriority() {
        return _priority.getValue();
    }

    public ProfileDataServiceConfig getProfileDataServiceConfig() {
        // Passes _parameters itself, not a copy.
        return new ProfileDataServiceConfig(_name, getClassName(), getClassPath(), isEnabled(), getPriority(), _parameters);
    }

	/**
	 * Required by ConfigBean but empty; the six-argument overload does the loading.
	 */
	public void initialize(String subKey, String partitionName,
			ConfigReader reader, ConfigBeanSource otherBeanSource,
			ConfigErrors errors) throws ConfigurationException,
			EnvironmentException {
	    }
	 	

}
