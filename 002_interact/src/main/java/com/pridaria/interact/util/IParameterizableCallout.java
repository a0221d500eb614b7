package com.pridaria.interact.util;

import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;

import java.util.Map;

/**
 *  All callout classes used by InteractServerConfigManager
 * and ServerGroup should implement this interface (via Adaptor). 
 * initialize() specifies code executed upon the initalization of
 * the InteractServletContext and the Context. Use this method
 * to set up the callout class (setting parameters, etc.) shutdown()
 * should clean up and do any shutdown processes necessary.
 */
public interface IParameterizableCallout {

	/**
	 * Runs at startup with the configured parameters, to set up the callout.
	 */
	public void initialize( Map<String, String> parameters ) throws CalloutException;
	/**
	 * Runs at shutdown with the same kind of parameters, to release what initialize set up.
	 */
	public void shutdown( Map<String, String> parameters ) throws CalloutException;

}
