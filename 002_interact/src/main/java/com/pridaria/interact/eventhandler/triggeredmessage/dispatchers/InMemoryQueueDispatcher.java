/*
 * Decouples callers from gateway delivery with a bounded in-memory queue. dispatch only enqueues
 * and returns at once, reporting false when the queue is full. One background thread takes entries
 * in FIFO order and hands each to the gateway found by name in the component repository.
 * initialize must run before dispatch, because it creates the queue and starts that thread.
 */
package com.pridaria.interact.eventhandler.triggeredmessage.dispatchers;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.eventhandler.triggeredmessage.ComponentRepository;
import com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways.GatewayContainer;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.InteractThread;
import com.pridaria.interact.util.MiscellaneousUtils;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Dispatcher implementation for dispatching offer through memory queue.
 * 
 */
public class InMemoryQueueDispatcher extends BaseDispatcher {

	private static final InteractLogger _logger = InteractLogger.getLogger(InMemoryQueueDispatcher.class);

	private static final String QUEUE_CAPACITY = "queueCapacity";
	private static final String DISPATCHER_POLL_TIMEOUT = "pollTimeoutInSecs";

	private BlockingQueue<OutboundOffer> dispatchQ;
	private DispatchingWorker worker;

	@Override
	public synchronized void initialize(Map<String, String> parameters) {
		int defaultQueueCapacity = 1000;
		// A configured value of 0 can come back here. The check below turns it into 1000, since
		// LinkedBlockingQueue rejects any capacity below 1.
		int queueCapacity = MiscellaneousUtils.getNonNegativeIntValueWithDefault(parameters, QUEUE_CAPACITY, defaultQueueCapacity);
		if (queueCapacity <= 0) {
			queueCapacity = defaultQueueCapacity;
		}
		dispatchQ = new LinkedBlockingQueue<OutboundOffer>(queueCapacity);

		// The worker reads its poll timeout from the same parameter map, so one configuration
		// feeds both the queue and the consumer thread.
		worker = new DispatchingWorker(parameters);
		worker.start();
	}

	@Override
	public synchronized void shutdown(Map<String, String> parameters) {
		// This only ends the worker loop. Entries still waiting in the queue are not delivered,
		// and the queue itself is kept.
		worker.shutdown();
	}

	@Override
	public boolean dispatch(String channel, String gatewayName, Collection<Offer> offers, NameValuePair[] profileData) {
		if (_logger.isTraceEnabled()) {
			_logger.trace("Dispatching offers " + offers + " to gateway " + gatewayName + ". Current size of the queue: " + dispatchQ.size());
		}

		// Queue the offer; fails when the queue is full
		boolean dispatched = dispatchQ.offer(new OutboundOffer(channel, gatewayName, offers, profileData));

		if (_logger.isTraceEnabled()) {
			_logger.trace("Dispatching result: " + dispatched + ". Current number in the queue: " + dispatchQ.size());
		}
		return dispatched;
	}

	private class DispatchingWorker extends InteractThread {

		private final int pollTimeout;

		public DispatchingWorker(Map<String, String> parameters) {
			// The timeout is in seconds. A missing, zero or non-numeric value gives 10, so the
			// loop blocks for at most 10 seconds at a time.
			int defaultPollInterval = 10;
			int pollTimeout;

			try {
				pollTimeout = MiscellaneousUtils.getNonNegativeIntValueWithDefault(parameters, DISPATCHER_POLL_TIMEOUT, defaultPollInterval);
				if (pollTimeout <= 0) {
					pollTimeout = defaultPollInterval;
				}
			} catch (NumberFormatException ex) {
				pollTimeout = defaultPollInterval;
			}
			this.pollTimeout = pollTimeout;
		}

		@Override
		public void shutdown() {
			super.shutdown();
		}

		@Override
		public void run() {
			while (isActive()) {
				OutboundOffer outOffer = null;

				try {
					// A bounded wait, not take(), lets the loop recheck isActive after each
					// timeout. Shutdown therefore takes effect within about one poll period even
					// when the queue stays empty.
					outOffer = dispatchQ.poll(pollTimeout, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// ignore this exception, that polling was interrupted
				}

				if (outOffer == null) {
					/*
					 * nothing received (timeout or interruption), poll again
					 */
					continue;
				}
				if (_logger.isDebugEnabled()) {
					_logger.debug("Sending offer " + outOffer + ". Current size of the queue " + dispatchQ.size());
				}

				// Delivery runs on this single thread in queue order. A runtime exception thrown here
				// is logged and the loop goes on with the next offer.
				try {
					// The gateway is looked up by name for each entry, so it reflects whatever the
					// repository holds when the entry is dequeued.
					GatewayContainer gateway = ComponentRepository.getInstance().getGateway(outOffer.getGateway());
					gateway.deliver(outOffer.getOffers(), outOffer.getProfileData(), outOffer.getChannel());
				} catch (RuntimeException e) {
					_logger.error("Failed to deliver offer " + outOffer + " to gateway " + outOffer.getGateway(), e);
				}
			}
		}
	}

}
