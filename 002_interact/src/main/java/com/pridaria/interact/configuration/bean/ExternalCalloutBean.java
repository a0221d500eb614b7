/*
 * Loads one external callout's class name, class path and named parameter values from the
 * configuration node "flowchart|External Callouts|<subKey>" and turns them into an
 * ExternalCalloutConfig. The bean is filled by initialize, and the getters read the stored values,
 * so initialize must run before any of them.
 */
package com.pridaria.interact.configuration.bean;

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

public class ExternalCalloutBean 
	implements com.unica.campaign.core.configuration.ConfigBean {

	private StringValue _className;
	private StringValue _classPath;
	/**
	 * LinkedHashMap keeps parameters in the order getBeanKeys returned their names; a repeated
	 * name overwrites the earlier value.
	 */
	private Map<String, String> _parameters = new LinkedHashMap();

	public ExternalCalloutBean() {
	}
	
	@Override
	public List<ConfigBean> getDependencies() {
		return Collections.emptyList();
	}

	@Override
	public String getSubkeyEnumerationPath() {
		return "flowchart|External Callouts";
	}

	@Override
	public void initialize(String subKey, String partitionName,
			ConfigReader reader, ConfigBeanSource otherBeanSource, ConfigErrors errors) 
			throws ConfigurationException, EnvironmentException {
		// The class name and class path are read with no validator.
		_className = reader.getStringValue(new PropertyPath("flowchart|External Callouts|" + subKey + "|class"), 
				partitionName, null, errors);
		
		 _classPath = reader.getStringValue(new PropertyPath("flowchart|External Callouts|" + subKey + "|classPath"), 
				partitionName, null, errors);
		 
		 String parmNode = "flowchart|External Callouts|" + subKey + "|Parameter Data";
		 
		 // Each child of the "Parameter Data" node is one parameter name, whose value sits under
		 // "<name>|value".
		 List parameterNames = reader.getBeanKeys(partitionName, 
		    				      new PropertyPath(parmNode));

		 // A null name list is treated as no parameters and leaves the map empty.
		 for (int x = 0; parameterNames != null && x < parameterNames.size(); x++) {
		        String parmName = (String) parameterNames.get(x);
		        
		        StringValue parmValue = 
					reader.getStringValue(new PropertyPath(parmNode + "|" + parmName + "|value"), partitionName,
							null, errors);
		        
		        _parameters.put(parmName, parmValue.getValue());
		 }
	}

	@Override
	public boolean isUnderPartition() {
		return false;
	}
	
	public String getClassName(){
		// Dereferences the field set in initialize, so calling this first throws
		// NullPointerException.
		return _className.getValue();
	}
	
	public String getClassPath(){
		return _classPath.getValue();
	}
	
	public Map<String, String> getParameters(){
		// Returns the bean's own map, so changes made by a caller show up in later configs built
		// from this bean.
		return _parameters;
	}
	
	
	/**
	 * Builds a new config on each call, passing the same parameter map instance rather than a
	 * copy.
	 */
	public ExternalCalloutConfig getExternalCalloutConfig() {
		ExternalCalloutConfig externalCalloutConfig = new ExternalCalloutConfig(
				getClassName(), getClassPath(), _parameters);
		return externalCalloutConfig;
	}

}
