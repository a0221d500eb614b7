package com.pridaria.interact.services;

/**
 * Interface to be implemented by message data consumed either local or remote
 */
public interface IConsumableMessageData {
	/**
	 * Gets the service-type specific extra data associated with the message.
	 * @return  null if no extra data, or an object used by the data service.
	 */
	public Object getExtraData();
	
	/**
	 * Sets the service-type specific extra data associated with the message.
	 * @param	extraData	An object specific to the data service. 
	 */
	public void setExtraData(Object extraData);
	
	/**
	 * Gets a count of the number of messages in this message data object. 
	 * @return	A count of messages.
	 */
	public abstract int getMessageCount();
}
