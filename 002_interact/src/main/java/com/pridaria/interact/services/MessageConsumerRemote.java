package com.pridaria.interact.services;

import com.pridaria.interact.services.jmx.MsgTypeStats;

import java.util.concurrent.ExecutorService;

/**
 * Remote message consumer.
 */
public class MessageConsumerRemote extends BaseMessageConsumer implements IMessageConsumer {	
	/**
	 * Constructor stores values in parent class.
	 * @param msg		An instance of IConsumableMessage that will be managed by this consumer.
	 * @param svc		An instance of IConsumableMessageSvc that will be used for consuming the message.
	 * @param threadPool	The thread pool to which the consumer may submit consumption work.
	 * @param msgTypeStats		An instance of MsgTypeStats for logging statistics.
	 * @param logDebugMsgs		True if service layer debug logging is enabled.
	 */
	protected MessageConsumerRemote(IConsumableMessage msg, IConsumableMessageSvc svc, ExecutorService threadPool, 
									MsgTypeStats msgTypeStats, Boolean logDebugMsgs) {
		// Arguments are only stored; consumeMessage has no body, so a remote consumer handles no
		// message.
		super(msg, svc, threadPool, msgTypeStats, logDebugMsgs);
	}

	/**
	 * Does nothing.
	 */
	@Override
	protected void consumeMessage() {
	}

}
