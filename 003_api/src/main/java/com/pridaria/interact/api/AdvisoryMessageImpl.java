package com.pridaria.interact.api;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * AdvisoryMessageImpl implements the {@link AdvisoryMessage}
 * interface. Reference the AdvisoryMessage interface for any
 * information you need about this class and its methods.
 * 
 */
public class AdvisoryMessageImpl implements AdvisoryMessage, Externalizable {

	//
	// Constants
	//
	public static final long serialVersionUID = 0x02L;
	/**
	 * Severity values are ordered so a larger number means more severe. This lets batch code keep
	 * the maximum.
	 */
	public static final int STATUS_LEVEL_INFO = 0;
	public static final int STATUS_LEVEL_WARNING = 1;
	public static final int STATUS_LEVEL_ERROR = 2;
	
	//
	// Attributes
	//
	private int statusLevel = STATUS_LEVEL_INFO;
	private int messageCode = 0;
	private String message;
	private String detailMessage;

	
	/**
	 * Externalizable needs a public no-arg constructor, so readExternal can fill the fields after
	 * construction.
	 */
	public AdvisoryMessageImpl() {
	}
	
	public AdvisoryMessageImpl(int statusLevel, int messageCode, String message, String detailMessage) {
		this.statusLevel = statusLevel;
		this.messageCode = messageCode;
		this.message = message;
		this.detailMessage = detailMessage;
	}
	
	/**
	 * Sets the status level of the advisory message.
	 * 
	 * @param statusLevel - The numeric status level.
	 */
	public void setStatusLevel(int statusLevel) {
		this.statusLevel = statusLevel;
	}
	
	/** 
	 * Returns the status level of the Advisory message.
	 * 
	 * @return int - Integer representing the status severity of
	 * this advisory message. 
	 */
	@Override
	public int getStatusLevel() {
		return(statusLevel);
	} //end getStatusLevel

	/**
	 * Sets the advisory message.
	 * 
	 * @param message - String containing the message text.
	 */
	public void setMessage(String message){
		this.message = message;
	}
	
	/** 
	 * Returns the advisory message.
	 * 
	 * @return String containing the message text.
	 */
	@Override
	public String getMessage() {
		return(message);
	} //end getMessage
	
	/**
	 * Sets the verbose details of the message.
	 * 
	 * @param detailMessage
	 */
	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}
	
	/**
	 * Returns the detailed description of the message.
	 * 
	 * @return String containing the verbose message details.
	 */
	@Override
	public String getDetailMessage() {
		return(detailMessage);
	} //end getDetailMessage
	
	/**
	 * Sets the advisory message code
	 * 
	 * @param messageCode - Numeric message code
	 */
	public void setMessageCode(int messageCode) {
		this.messageCode = messageCode;
	}
	
	/**
	 * Returns the advisory message code representing this advisory
	 * message. 
	 * 
	 * @return numeric code for this advisory message.
	 */
	@Override
	public int getMessageCode() {
		return(messageCode);
	} //end getMessageCode

	@Override
	public String toString() {
		return("AdvisoryMessageImpl [" + 
			"statusLevel=" + statusLevel + 
			", messageCode=" + messageCode + 
			", message=" + message + 
			", detailMessage=" + detailMessage + "]");
	}

	/**
	 * Reads the java object from the input.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Fields must be read in exactly the order writeExternal writes them: two ints, then two
		// objects. Reordering either method breaks every stream already written.
		statusLevel = in.readInt();
		messageCode = in.readInt();
		// The message and detail may be null. writeObject stores null, and readObject returns it
		// here.
		message = (String)in.readObject();
		detailMessage = (String)in.readObject();
	}

	/**
	 * Writes the java object to the output.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// This order is the wire format: statusLevel, messageCode, message, detailMessage. Keep it
		// in step with readExternal.
		out.writeInt(statusLevel);
		out.writeInt(messageCode);
		out.writeObject(message);
		out.writeObject(detailMessage);
	}
}
