package com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways;

import com.pridaria.interact.eventhandler.triggeredmessage.BaseTriggeredMessageImpl;

/**
 * BaseGateway class extended by the IGateway implementation.
 *
 */
public abstract class BaseGateway extends BaseTriggeredMessageImpl implements IGateway 
{

}
