/*
 * Base for named triggered message actions. It keeps the name and merges the parameters given to
 * initialize into a protected map that subclasses read; shutdown does nothing.
 */
package com.pridaria.interact.eventhandler.triggeredmessage;

import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseTriggeredMessageImpl implements ITriggeredMessageAction{

	    		protected final Map<String,String> initParameters = new HashMap<String,String>();
	    		private String name;
	    		
	    	    public final String getName() {
	    	    	return name;
	    	    }
	    	    
	    	    public final void setName(String name) {
	    	    	this.name = name;
	    	    }
	    	    
	    	    public void initialize(Map<String,String> parameters) throws CalloutException {
	    	    		// Null or empty maps are ignored. Repeated calls merge, and later values
	    	    		// overwrite earlier ones for the same key.
	    	    		if( parameters != null && !parameters.isEmpty() ){
	    	    			initParameters.putAll(parameters);
	    	    		}
	    	    }

	    	    public void shutdown(Map<String,String> parameters) throws CalloutException {
	    	    	//do nothing
	    	    }
	 
}
