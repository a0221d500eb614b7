/*
 * Shared base for consumable message data that holds an opaque extra-data object and a message
 * count starting at 1, with no setter for the count here.
 */
package com.pridaria.interact.services;

/**
 * Abstract implementation with all common consumable message members/behavior.
 * 
 */
public abstract class BaseConsumableMessageData implements IConsumableMessageData {
	
	private Object extraData;
	protected int messageCount;
	
	public BaseConsumableMessageData() {
		messageCount = 1;
	}

    @Override
    public Object getExtraData() {
    	return extraData;
    }

	@Override
	public void setExtraData(Object extraData) {
		this.extraData = extraData;
	}
	
    @Override
    public int getMessageCount() {
    	return messageCount;
    }

}
