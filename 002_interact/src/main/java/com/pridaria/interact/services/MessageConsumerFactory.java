package com.pridaria.interact.services;

import com.pridaria.interact.services.jmx.MsgTypeStats;

import java.util.concurrent.ExecutorService;

/**
 * Message consumer factory.  Creates the message consumer matching the
 * configured consumer type.
 */
public class MessageConsumerFactory {

	private static int _messageConsumerType;
	private static final int _MSG_CONSUMER_TYPE_LOCAL = 1;
	private static final int _MSG_CONSUMER_TYPE_REMOTE = 2;
	
	/**
	 * Creates a message consumer factory object.  Performs no initialization.
	 */
	private MessageConsumerFactory() {	
	}
	
	/**
	 * Sets the message consumer type to local.
	 */
	public static void initialize() {
		// The type is always set to local, so the check below never matches.
		_messageConsumerType = _MSG_CONSUMER_TYPE_LOCAL;
		if ((_messageConsumerType != _MSG_CONSUMER_TYPE_LOCAL) && (_messageConsumerType != _MSG_CONSUMER_TYPE_REMOTE)) {
			
		}
	}
	
	/**
	 * Instantiates and returns a new instance of an IMessageConsumer based upon 
	 * the configured type of message consumer.
	 * @param msg		An instance of IConsumableMessage that will be managed by this consumer.
	 * @param svc		An instance of IConsumableMessageSvc that will be used for consuming the message.
	 * @param threadPool	The thread pool to which the consumer may submit consumption work.
	 * @param msgTypeStats		An instance of MsgTypeStats for logging statistics.
	 * @param logDebugMsgs		True if service layer debug logging is enabled.
	 * @return			An instance of IMessageConsumer, or null for an unknown type.
	 */
	public static IMessageConsumer getMessageConsumer(IConsumableMessage msg, IConsumableMessageSvc svc, 
													  ExecutorService threadPool, MsgTypeStats msgTypeStats, 
													  Boolean logDebugMsgs) {
		IMessageConsumer msgConsumer = null;
		// An unset type (zero, before initialize) falls to default and returns null.
		switch(_messageConsumerType) {
			case _MSG_CONSUMER_TYPE_LOCAL:
				msgConsumer = new MessageConsumerLocal(msg, svc, threadPool, msgTypeStats, logDebugMsgs);
				break;
			case _MSG_CONSUMER_TYPE_REMOTE:
				msgConsumer = new MessageConsumerRemote(msg, svc, threadPool, msgTypeStats, logDebugMsgs);
				break;
			default:
		}
		
		return msgConsumer;
	}
}
