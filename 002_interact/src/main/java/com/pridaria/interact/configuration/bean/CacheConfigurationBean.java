/*
 * Reads the settings of one cache from the "cacheManagement|Caches" node. getSubkeyEnumerationPath
 * names that node, and initialize receives one of its child keys as subKey. initialize builds the
 * cache's node path, then reads the manager name, entry limit and timeout, an optional
 * loader/writer and any free-form name/value parameters. The getters expose those values
 * afterwards, and three setters let callers override the scalar ones.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.ConfigBean;
import com.unica.campaign.core.configuration.ConfigBeanSource;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.configuration.StringValue;
import com.unica.campaign.core.configuration.validation.GreaterThanZeroIntValidator;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache configuration settings for Interact.
 *
 */
public class CacheConfigurationBean implements ConfigBean {

	/**
	 * Root node for all caches; each cache is a child key, and path segments are joined with '|'.
	 */
	private static final String CACHE_CONFIGURATION 		= "cacheManagement|Caches";

	private String mgrName;
	private int maxElements;
	private int timeoutInSecs;
	private String path;
	private Map<String, String> parameterMap = new HashMap<String, String>();
	private CacheLoaderWriterBean loaderWriter;
	
	@Override
	public List<ConfigBean> getDependencies() {
		return Collections.EMPTY_LIST;
	}

	@Override
	public String getSubkeyEnumerationPath() {
		return CACHE_CONFIGURATION;
	}

	@Override
	public void initialize(String subKey, String partitionName,
			ConfigReader reader, ConfigBeanSource otherBeanSource,
			ConfigErrors errors) throws ConfigurationException, EnvironmentException {

		// Example: subKey "sessionCache" gives "cacheManagement|Caches|sessionCache|". The
		// trailing separator lets property names be appended directly.
		path = CACHE_CONFIGURATION + "|" + subKey + "|";
		
		mgrName = reader.getStringValue(new PropertyPath(path + "cacheManagerName"), partitionName, null, null, errors).getValue();
		
		// A default of 0 and a greater-than-zero validator are passed for both numeric settings,
		// together with the shared errors object.
		maxElements = reader.getIntValue(new PropertyPath(path + "maxEntriesInCache"), partitionName, 0, new GreaterThanZeroIntValidator(), errors).getValue();
		
		timeoutInSecs = reader.getIntValue(new PropertyPath(path + "timeoutInSecs"), partitionName, 0, new GreaterThanZeroIntValidator(), errors).getValue();
		
		List<String> subKeys = reader.getBeanKeys(null, new PropertyPath(path));
		// The null check guards against no key list being returned. Without a "loaderWriter" child
		// the field stays null, so getLoaderWriter can return null.
		if (subKeys!=null && subKeys.contains("loaderWriter")){
			String loaderWriterPath = path + "loaderWriter|";
			loaderWriter = new CacheLoaderWriterBean(reader, loaderWriterPath, errors);
		}
		
		// Example: "cacheManagement|Caches|sessionCache|Parameter Data". Each child key under it
		// is one parameter name.
		String parmNode = CACHE_CONFIGURATION + "|" + subKey + "|Parameter Data";
		List<String> parameterNames = reader.getBeanKeys(partitionName,	new PropertyPath(parmNode));
		for (int x = 0; x < parameterNames.size(); x++) {
			String parmName = parameterNames.get(x);
			// Each value is read from "<parmNode>|<name>|value" and stored under its name.
			StringValue parmValue = reader.getStringValue(new PropertyPath(parmNode + "|" + parmName+ "|value"), partitionName, null, errors);
			parameterMap.put(parmName, parmValue.getValue());
		}

	}

	@Override
	public boolean isUnderPartition() {
		return false;
	}
	
	public String getMgrName() {
		return mgrName;
	}
	
	public CacheLoaderWriterBean getLoaderWriter() {
		return loaderWriter;
	}

	public int getMaxElements() {
		return maxElements;
	}

	public int getTimeoutInSecs() {
		return timeoutInSecs;
	}

	/**
	 * These setters overwrite values read in initialize; a later initialize call would replace
	 * them again.
	 */
	public void setMgrName(String mgrName) {
		this.mgrName = mgrName;
	}

	public void setMaxElements(int maxElements) {
		this.maxElements = maxElements;
	}

	public void setTimeoutInSecs(int timeoutInSecs) {
		this.timeoutInSecs = timeoutInSecs;
	}
	
	/**
	 * Returns the bean's own map, so changes made by callers are seen by the bean.
	 */
	public Map<String, String> getParameterMap() {
		return parameterMap;
	}

	

}
