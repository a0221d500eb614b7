package com.pridaria.interact.services.logging;

import com.unica.campaign.core.exceptions.BugException;
import com.pridaria.interact.services.BaseConsumableMessage;

/**
 * The UserDefinedDataMessage represents a message that contains IUserDefinedData 
 * data to be processed by the UserDefinedDataMessageSvc
 */
public class UserDefinedDataMessage extends BaseConsumableMessage {

	/**
	 * Constructor
	 */
	public UserDefinedDataMessage(IUserDefinedData userDefinedData)
	{
		// The user defined data becomes the payload that UserDefinedDataMessageSvc processes.
		super(userDefinedData);
	}
	
	public UserDefinedDataMessage()
	{
		// Builds a message with null data.
		super(null);
	}
	
	/**
	 * Does not support marshalling of the message data
	 */
	@Override 
	public String marshalMessageData(){
		// In-memory only: marshalling is not supported and throws.
		throw new BugException("Unsupported Function");
	}
	

	/**
	 * Does not support unmarshalling of the message data
	 */
	@Override 
	public void unmarshalMessageData(String serializedMsgData){
		throw new BugException("Unsupported Function");
	}

	/**
	 * Does not support the message key
	 */
	@Override 
	public Object getMessageKey(){
		// There is no key, so these messages are not grouped by key.
		return null;
	}

}
