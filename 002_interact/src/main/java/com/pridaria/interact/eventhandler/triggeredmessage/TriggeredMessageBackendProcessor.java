/*
 * Loads persisted triggered messages once per run, tries to send each through the handlers of its
 * stored channel, and then deletes delivered messages or marks undelivered ones FAILED. run
 * removes each message from the loaded list once deliver returns normally. Whatever is left
 * (messages whose delivery threw) is written back in a single update. deliver looks up the channel
 * by name and only uses handlers whose names are keys in the message's stored parameter map.
 */
package com.pridaria.interact.eventhandler.triggeredmessage;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.eventhandler.triggeredmessage.beans.PersistedTriggeredMessage;
import com.pridaria.interact.eventhandler.triggeredmessage.channels.DeliveryChannel;
import com.pridaria.interact.eventhandler.triggeredmessage.channels.DeliveryHandler;
import com.pridaria.interact.eventhandler.triggeredmessage.channels.DeliveryHandler.HandlerMode;
import com.pridaria.interact.eventhandler.triggeredmessage.dispatchers.DispatcherContainer;
import com.pridaria.interact.eventhandler.triggeredmessage.dispatchers.DispatchingHelper;
import com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways.GatewayContainer;
import com.pridaria.interact.exceptions.InteractException;
import com.pridaria.interact.logging.InteractLogger;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * It is responsible for loading triggered messages persisted to the DB that are waiting to be delivered.
 *
 */
public class TriggeredMessageBackendProcessor extends Thread {

	private static final InteractLogger _logger = InteractLogger.getLogger(TriggeredMessageBackendProcessor.class);
	
	/**
	 * Constructor
	 */
	public TriggeredMessageBackendProcessor() {
		super("TriggeredMessageBackendProcessor");
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		List<PersistedTriggeredMessage> msgs = null;
		try {
			if (_logger.isTraceEnabled())
				_logger.trace("Retriving persisted triggered messages");
			
			// If loading throws, msgs stays null and run returns without processing anything.
			msgs = TriggeredMessageManager.getInstance().getTriggeredMessagesForProcessing();
		} catch (InteractException e) {
			_logger.error("Error loading saved triggered messages for delivery", e);
		}
		
		//no messages
		if (msgs == null || msgs.isEmpty()) 
			return;
		
		//process the triggered messages
		if (_logger.isDebugEnabled())
			_logger.debug("Will process " + msgs.size() + " previously saved triggered messages");
		
		// An explicit iterator lets handled entries be removed during the walk, so the list ends
		// up holding only messages whose deliver call threw.
		for (Iterator<PersistedTriggeredMessage> iter = msgs.iterator(); iter.hasNext(); ) {
			PersistedTriggeredMessage msg = iter.next();
			try {
				deliver(msg);
				iter.remove(); //remove this object from the list (i.e. handled without errors)
			} catch (InteractException e) {
				// This sets the status only in memory; the batch update below stores it.
				msg.setStatus(TriggeredMessageDeliveryStatus.FAILED);
				_logger.error("Error delivering triggered message " + msg, e);
			}
		}
		
		//if any messages were not sent, mark them as failed and store them to the DB
		if (!msgs.isEmpty()) {
			try {
				// One call covers all leftovers; if it fails, their FAILED status exists only in
				// memory.
				TriggeredMessageManager.getInstance().updateTriggeredMessages(msgs.toArray(new PersistedTriggeredMessage[0]));
			} catch (InteractException e) {
				_logger.error("Error changing the status of following saved triggered messages to FAILED: " + msgs);
			}
		}
	}
	
	/**
	 * Delivers the persisted triggered message.
	 * 
	 * @param msg
	 * @throws InteractException 
	 */
	private void deliver(PersistedTriggeredMessage msg) throws InteractException {
		// A null entry returns normally, so run counts it as handled and removes it.
		if (msg == null)
			return;
		if (_logger.isTraceEnabled())
			_logger.trace("Delivering persisted triggered message: " + msg);
		
		String channelName = msg.getChannel();
		DeliveryChannel channel = 
				ComponentRepository.getInstance().getOutboundChannel(channelName);
		Collection<DeliveryHandler> handlers = channel.getHandlers();
		Map<String, NameValuePair[]> handlerMap = msg.getHandlerParamMap();
		Collection<Offer> offers = msg.getOffers();
		boolean dispatched = false;
		// Handlers are tried in collection order. Once any handler has dispatched, later Failover
		// handlers are skipped, but other handlers still run.
		for (DeliveryHandler h : handlers) {
			DeliveryHandler.HandlerMode mode = h.getMode();
			
			//if a failover handler and the offer was sent successfully, then don't
			//send it via this handler
			if (dispatched && mode == HandlerMode.Failover)
				continue;
			
			DispatcherContainer dispatcher = h.getDispatcher();
			GatewayContainer gateway = h.getGateway();			
			// Handlers missing from the stored map are skipped; the trigger path stores entries
			// only for handlers that did not dispatch, whether they failed or were delayed.
			if (handlerMap.containsKey(h.getName())) {
				NameValuePair[] paramMap = handlerMap.get(h.getName());
				// The batch id is null, so the dispatch is not part of a batch, and |= keeps the
				// flag true after the first success.
				dispatched |= DispatchingHelper.getInstance().dispatch(
						null, 
						dispatcher,
						channelName,
						gateway.getName(),
						offers, 
						paramMap);
			}
		}
		
		if (dispatched) {
			if (_logger.isDebugEnabled())
				_logger.debug("Successfully delivered delayed triggered message: " + msg.getId());
			
			// Deleting the stored message stops later runs from loading it again.
			TriggeredMessageManager.getInstance().deleteTriggeredMessages(msg);
		}
		else {
			_logger.warn("Failed to delivere triggered message: " + msg.getId());
			// A message that no handler sent is stored as FAILED here without throwing, so run
			// treats it as handled.
			msg.setStatus(TriggeredMessageDeliveryStatus.FAILED);
			TriggeredMessageManager.getInstance().updateTriggeredMessages(msg);
		}
	}
}
