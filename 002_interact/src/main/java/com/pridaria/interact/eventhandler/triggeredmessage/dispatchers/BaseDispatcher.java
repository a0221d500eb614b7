package com.pridaria.interact.eventhandler.triggeredmessage.dispatchers;

import com.pridaria.interact.eventhandler.triggeredmessage.BaseTriggeredMessageImpl;

/**
 * Base dispatcher implementation
 */
public abstract class BaseDispatcher extends BaseTriggeredMessageImpl implements IDispatcher {
}
