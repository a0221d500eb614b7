/*
 * Reads one cache manager's settings from the "cacheManagement|Cache Managers" node; the subKey
 * passed to initialize is the manager's name. initialize reads the class name and class path, then
 * walks the "Parameter Data" children into a map. A fixed set of parameter names is read as
 * dropdown values and all others as strings.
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

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache Managers settings for Interact.
 *
 */
public class CacheManagerBean implements ConfigBean {

	private static final String CACHE_MANAGER 		= "cacheManagement|Cache Managers";
	private String name;
	private String className;
	private String classPath;
	private Map<String, String> parameterMap = new HashMap<String, String>();

	public List<ConfigBean> getDependencies() {
		return Collections.EMPTY_LIST;
	}

	public String getSubkeyEnumerationPath() {
		return CACHE_MANAGER;
	}

	@Override
	public void initialize(String subKey, String partitionName,
			ConfigReader reader, ConfigBeanSource otherBeanSource,
			ConfigErrors errors) throws ConfigurationException,	EnvironmentException {
		
		// The manager's name is its configuration key itself, not a stored property.
		name = subKey;
		className = reader.getStringValue(new PropertyPath(CACHE_MANAGER + "|" + subKey + "|className"), partitionName, null, errors).getValue();
		classPath = reader.getStringValue(new PropertyPath(CACHE_MANAGER + "|" + subKey + "|classPath"), partitionName, null, errors).getValue();

		// Load the parameters
		String parmNode = CACHE_MANAGER + "|" + subKey + "|Parameter Data";
		List<String> parameterNames = reader.getBeanKeys(partitionName, new PropertyPath(parmNode));
		// Only "cacheType" and "overflowToDisk" are read as dropdown values. Any parameter added
		// here must also exist as a dropdown in the configuration.
		List<String> dropdownParams = Arrays.asList("cacheType", "overflowToDisk");
		for (int x = 0; x < parameterNames.size(); x++) {
			String parmName = parameterNames.get(x);
			StringValue parmValue;
			if (dropdownParams.contains(parmName)) {
				// Example: for subKey "mgr1", this reads "cacheManagement|Cache
				// Managers|mgr1|Parameter Data|cacheType|value".
				parmValue = reader.getDropdownValue(new PropertyPath(parmNode + "|" + parmName + "|value"), partitionName, errors);
			} else {
				parmValue = reader.getStringValue(new PropertyPath(parmNode + "|" + parmName+ "|value"), partitionName, null, errors);
			}
			// Keyed by parameter name; both branches store the plain string value.
			parameterMap.put(parmName, parmValue.getValue());
		}

	}

	@Override
	public boolean isUnderPartition() {
		return false;
	}

	public String getName() {
		return name;
	}

	public String getClassName() {
		return className;
	}

	public String getClassPath() {
		return classPath;
	}

	/**
	 * Returns the bean's own map rather than a copy.
	 */
	public Map<String, String> getParameterMap() {
		return parameterMap;
	}



}
