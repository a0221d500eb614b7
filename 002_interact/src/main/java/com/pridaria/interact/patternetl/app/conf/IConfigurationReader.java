package com.pridaria.interact.patternetl.app.conf;

import com.pridaria.interact.patternetl.exception.InvalidConfigException;

/**
 * Builds a fresh configuration on each read; ConfigurationManager makes the result current.
 */
public interface IConfigurationReader
{
	/**
	 * Creates a Configuration object based on the current product deployment  
	 * @return a new configuration object based on configuration information 
	 *   
	 */
	IConfiguration read() throws InvalidConfigException;
}
