package com.pridaria.interact.services;

import com.pridaria.interact.services.jmx.MsgTypeStats;

import java.util.concurrent.ExecutorService;

/**
 * Local message consumer - consumes the message directly through the service.
 */
public class MessageConsumerLocal extends BaseMessageConsumer implements IMessageConsumer {
	/**
	 * Constructor stores values in parent class.
	 * @param msg		An instance of IConsumableMessage that will be managed by this consumer.
	 * @param svc		An instance of IConsumableMessageSvc that will be used for consuming the message.
	 * @param threadPool	The thread pool to which the consumer may submit consumption work.
	 * @param msgTypeStats		An instance of MsgTypeStats for logging statistics.
	 * @param logDebugMsgs		True if service layer debug logging is enabled.
	 */
	protected MessageConsumerLocal(IConsumableMessage msg, IConsumableMessageSvc svc, ExecutorService threadPool, 
								   MsgTypeStats msgTypeStats, Boolean logDebugMsgs) {
		super(msg, svc, threadPool, msgTypeStats, logDebugMsgs);
	}

	/**
	 * Consume the message. Tell the service to consume its message data. 
	 */
	@Override
	protected void consumeMessage() {
		// Consumption runs synchronously on the consumer's thread through the service.
		this.svc.consume(this.msg);
	}
}
