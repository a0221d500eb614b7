package com.pridaria.interact.services.learning;

import com.unica.campaign.core.exceptions.BugException;
import com.pridaria.interact.services.BaseConsumableMessage;

/**
 * The LearningDataMessage represents a message that contains ILearningData 
 * data to be processed by the LearningDataMessageSvc
 */
public class LearningDataMessage extends BaseConsumableMessage {

	/**
	 * Constructor
	 */
	public LearningDataMessage(ILearningData learningData){
		// The learning data becomes the message payload that LearningDataMessageSvc.consume reads
		// back through getMessageData.
		super(learningData);
	}
	/**
	 * Builds a message with null data; consume would fail on such a message.
	 */
	public LearningDataMessage(){
		super(null);
	}
	
	/**
	 * Does not support marshalling of the message data
	 */
	@Override 
	public String marshalMessageData(){
		// The message lives only in memory and cannot be serialized, so any marshalling attempt
		// throws.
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
		// There is no key, so messages of this type cannot be told apart by key.
		return null;
	}

}
