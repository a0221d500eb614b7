package com.pridaria.interact.eventhandler.triggeredmessage.dispatchers;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.eventhandler.triggeredmessage.monitoring.DispatcherStats;
import com.pridaria.interact.exceptions.InteractException;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.logging.InteractLogger;

import java.util.Collection;
import java.util.Collections;

/**
 * Container for storing {@link IDispatcher} and its statistics
 */
public class DispatcherContainer {

	/**
	 * The mbean counters track dispatch requests and successes, so one request can be counted
	 * without a matching success.
	 */
	private static InteractLogger _logger = InteractLogger.getLogger(DispatcherContainer.class);

	private final IDispatcher dispatcher;
	private DispatcherStats mbean;

	public DispatcherContainer(IDispatcher dispatcher, DispatcherStats mbean) {
		this.dispatcher = dispatcher;
		this.mbean = mbean;
	}

	public String getName() {
		return dispatcher.getName();
	}

	public void shutdown() throws CalloutException {
		if (dispatcher != null) {
			dispatcher.shutdown(Collections.EMPTY_MAP);
		}
	}

	/**
	 * Dispatches list of offers to gateway
	 * 
	 * @param channel
	 *            associated channel
	 * @param gatewayName
	 *            name of the gateway
	 * @param offers
	 *            list of offers (with the same contact/response tracking ids)
	 * @param profileData
	 *            associated profile data
	 * @return true when dispatched succeeded
	 * @throws InteractException
	 */
	public boolean dispatch(String channel, String gatewayName, Collection<Offer> offers, NameValuePair[] profileData) throws InteractException {
		// A request is counted before the dispatch, so a dispatch that throws still counts as
		// requested.
		mbean.dispatchRequested();

		// The start time is taken before the dispatch call and passed with the success event, so
		// the stats can measure the elapsed time.
		long ts = System.currentTimeMillis();
		if (_logger.isTraceEnabled()) {
			_logger.trace("Dispatching offers " + offers + " to gateway " + gatewayName + " via channel " + channel);
		}

		// Exceptions from the dispatcher propagate unchanged, and in that case no success is
		// recorded.
		boolean dispatched = dispatcher.dispatch(channel, gatewayName, offers, profileData);

		if (_logger.isTraceEnabled()) {
			_logger.trace("Dispatching result: " + dispatched);
		}
		// Only a true result records a success; false is returned to the caller without a failure
		// event.
		if (dispatched) {
			mbean.dispatchSucceeded(ts, gatewayName);
		}
		return dispatched;
	}

	// mbean is left out of equality and hash code
	@Override
	public int hashCode() {
		// Only the dispatcher is hashed, matching equals, so two containers with different mbeans
		// still collide as one key in the helper's batch map.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dispatcher == null) ? 0 : dispatcher.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DispatcherContainer other = (DispatcherContainer) obj;
		if (dispatcher == null) {
			if (other.dispatcher != null)
				return false;
		} else if (!dispatcher.equals(other.dispatcher))
			return false;
		return true;
	}
}
