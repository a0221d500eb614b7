package com.pridaria.interact.eventhandler.triggeredmessage;

import com.pridaria.interact.util.IParameterizableCallout;

/**
 * Parameterizable callout used as a triggered message action, identified by a name.
 */

public interface ITriggeredMessageAction extends IParameterizableCallout{
	/**
	 * Name used to identify this action.
	 */
	public String getName();
	public void setName(String _name);
}
