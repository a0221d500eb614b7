package com.pridaria.interact.services;

/**
 * Interface to be implemented by messages consumed either local or remote
 */
public interface IConsumableMessage {
	
	/**
	 * Marshal message data object into a string that can be sent to a remote process.
	 * @return		Marshalled message data.
	 */
	public String marshalMessageData();
	
	/**
	 * Unmarshal a string into the appropriate message data object.
	 * @param msgData		Marshalled message data.
	 */
	public void unmarshalMessageData(String msgData);
	
	/**
	 * Fetches the message data associated with this message.
	 * @return		Consumable message data.
	 */
	public IConsumableMessageData getMessageData();
	
	/**
	 * Fetches a unique identifier that identifies the message.
	 */
	public Object getMessageKey();
}
