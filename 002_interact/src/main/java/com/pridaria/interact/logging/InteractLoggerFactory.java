/*
 * Log4j factory hook that builds a new InteractLogger for each requested name.
 */
package com.pridaria.interact.logging;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

public class InteractLoggerFactory
implements LoggerFactory
{
	public Logger makeNewLoggerInstance(String name)
	{
		return new InteractLogger(name);
	}

}
