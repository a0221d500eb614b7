package com.pridaria.interact.api;

import com.pridaria.interact.logging.InteractLogger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility class for advisory messages management. All add and get operations
 * maintain the order of the messages. Each call to getInstance() returns a new instance.
 *
 */
public final class AdvisoryMessageUtil {
	/**
	 * A LinkedList, so the index-0 insert in prependAdvisoryMessages is cheap.
	 */
	private List<AdvisoryMessage> messages = new LinkedList<AdvisoryMessage>();
	
	private AdvisoryMessageUtil(){
		
	}
	
	/**
	 * Clear all messages
	 */
	public void clearAllMessages(){
		messages.clear();
	}
	
	/**
	 * Add the given message
	 * @param statusLevel
	 * @param messageCode
	 * @param message
	 * @param detailMessage
	 */
	public void addAdvisoryMessage(int statusLevel, int messageCode, String message, String detailMessage){
		AdvisoryMessage msg = new AdvisoryMessageImpl(statusLevel, messageCode, message, detailMessage);
		messages.add(msg);		
	}
	
	/**
	 * Prepend the given messages, keeping the original order. <br>
	 * For example, assume that the current list is {a, b}
	 * if msgs = {c, d} then list becomes {c, d, a, b}
	 * <br>
	 * <p>This calls the same method at java.util.List (addAll(index, collection)) but instead of a List, it 
	 * receives varargs
	 * @param msgs the messages to prepend in the current list of messages
	 */
	public void prependAdvisoryMessages(AdvisoryMessage ...msgs){
		if(msgs != null && msgs.length > 0){
			// The messages keep their own order and all go before the ones already stored.
			messages.addAll(0, Arrays.asList(msgs));
		}
	}
		
	/**
	 * Get the messages currently stored 
	 * <br><br>
	 * Same semantics of java.util.List#toArray(T[]).
	 * @return an new array containing the
	 * list stored
	 */
	public AdvisoryMessage[] getAdvisoryMessages(){
		// Returns a copy, so changing the array does not affect the stored list.
		return messages.toArray(new AdvisoryMessage[0]);	
	}
	
	/**
	 * The messages already on the response end up first, then this instance's, and the combined
	 * array replaces the response's messages. Each call prepends the response's messages again, so
	 * calling it twice on one response duplicates them.
	 */
	public void addAdvisoryMessagesToResponse (ResponseImpl response)
	{
        // prepend what was already in the message variable
        prependAdvisoryMessages(response.getAdvisoryMessages());

        //enter it to the response
        response.setAdvisoryMessages(getAdvisoryMessages());
	}
	
	/**
	 * Add a message to the given response and log it
	 * @param logger interact logger used when adding the messages
	 * @param res the Response object to update with the message added
	 * @param severity the severity of the message.
	 * @param msgCode
	 * @param msgParameters substitution parameters for the message text
	 */
	public void addMessage(InteractLogger logger, ResponseImpl res, int severity, int msgCode, String detailMsg, String... msgParameters) {

		// The text uses the default locale, not a user's locale.
		String message = AdvisoryMessageCodesUtil.createMsg(msgCode, msgParameters);
		
		ResponseImpl.addMessage(res, severity, msgCode, message, detailMsg);
		
		// A null logger just skips the logging; the message is still added to the response.
		if (logger != null){
			// severity 2 = error, 1 = warning
			if (severity == Response.STATUS_ERROR)	{
				logger.error(message);
			} else if (severity == Response.STATUS_WARNING )	{
				logger.warn(message);
			} else {
				logger.info(message);
			} 
		
		}
	}
	
	/**
	 * Not a singleton: each caller gets its own empty list.
	 */
	public static AdvisoryMessageUtil getInstance(){
		return new AdvisoryMessageUtil();
	}
}
