package com.pridaria.interact.services;

/**
 * Abstract implementation to be the base class of any consumable message.
 * A consumer passes the message data it wants consumed to the message, which
 * then makes the data available to the consumer service.
 * 
 */
public abstract class BaseConsumableMessage implements IConsumableMessage {
	
	protected IConsumableMessageData data;
	
	/**
	 * Data may be null. The consuming service treats a null as a request to flush its cache.
	 */
	protected BaseConsumableMessage(IConsumableMessageData data) {
		this.data = data;
	}

	@Override
	public IConsumableMessageData getMessageData() {
		return data;
	}

}
