package com.pridaria.interact.patternetl.app.conf;

import com.pridaria.interact.patternetl.exception.InvalidConfigException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * ConfigurationManager, manages the reading and holding of configuration
 * information.
 * 
 * The method getCurrentConfiguration returns the current configuration. The
 * refreshConfiguration methods read the configuration again and make it the
 * current one.
 */

public final class ConfigurationManager 
{
	/**
	 * Volatile so readers outside the synchronized refresh methods see the newly assigned
	 * configuration.
	 */
	private volatile static IConfiguration currentEngineConf=null;
	/**
	 * Not volatile and only replaced by the file-based refresh; the platform refresh leaves it
	 * unchanged.
	 */
	private static Properties properties;

	/*
	 * Gets the current configuration
	 */
	public static IConfiguration getCurrentConfiguration()
	{
		return currentEngineConf;
	}

	public static Properties getProperties() {
		return properties;
	}
	/*
	 * Refresh its configuration by loading the file based configuration reader
	 * reflectively and reading configuration and properties from it.
	 */
	public synchronized static IConfiguration refreshConfiguration()
			throws InvalidConfigException
	{
		try
		{
			// Loaded by name through reflection, so this package does not need that class at
			// compile time.
			Class clsFCR = Class.forName("com.pridaria.interact.patternetl.helper.FileConfigurationReader");
			Class[] cls = new Class[0];
			Method mRead = clsFCR.getMethod("read", cls);
			Method mGetProps = clsFCR.getMethod("getProperties", cls);
			Object inst = clsFCR.newInstance();
			Object retVal = mRead.invoke(inst);
			Object propsResult = mGetProps.invoke(inst);
			// Properties are replaced only when read returned a configuration, so both come from
			// the same read.
			if (retVal instanceof IConfiguration) {
				currentEngineConf = (IConfiguration) retVal;
				if (propsResult instanceof Properties) {
					properties = (Properties) propsResult;
				}
			}
		}
		catch (InvocationTargetException e)
		{
			throw new InvalidConfigException(e.getCause().getMessage(), e.getCause());
		}
		catch (Exception e)
		{
			throw new InvalidConfigException(e.getMessage(), e);
		}
		return currentEngineConf;
	}

	/*
	 * Refresh its configuration by getting an updated version of the
	 * configuration.
	 */
	public synchronized static IConfiguration refreshConfiguration(
			String configName, String affUser) throws InvalidConfigException 
			{
		// As in the file-based refresh, reader failures propagate and the current configuration
		// is left unchanged.
		currentEngineConf = new PlatformConfigurationReader(configName,	affUser).read();
		return getCurrentConfiguration();

			}
}
