package com.pridaria.interact.api.activityorchestrator;

import com.pridaria.interact.eventhandler.triggeredmessage.ITriggeredMessageAction;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;

/**
 * Interface which must be implemented by all process activity receivers
 */
public interface IActivityReceiver extends ITriggeredMessageAction {

	/**
	 * Called once after all receivers are loaded; a failure is logged and the other receivers
	 * still start.
	 */
	void startReceivingActivities() throws CalloutException;
}
