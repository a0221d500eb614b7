package com.pridaria.interact.services.response;

import com.unica.campaign.core.exceptions.BugException;
import com.pridaria.interact.services.BaseConsumableMessage;

/**
 * The ResponseDataMessage represents a message that contains IResponseData 
 * data to be processed by the ResponseDataMessageSvc
 */
public class ResponseDataMessage extends BaseConsumableMessage {

	/**
	 * Constructor
	 */
	public ResponseDataMessage(IResponseData responseData){
		// The response data becomes the payload that ResponseDataMessageSvc processes.
		super(responseData);
	}

	public ResponseDataMessage(){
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
