package com.pridaria.interact.api.activityorchestrator;

import com.pridaria.interact.eventhandler.triggeredmessage.BaseTriggeredMessageImpl;

/**
 * BaseActivityReceiver class extended by the IActivityReceiver implementations: keeps the name
 * and the initialization parameters.
 */
public abstract class BaseActivityReceiver extends BaseTriggeredMessageImpl implements IActivityReceiver
{

}
