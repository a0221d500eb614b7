/*
 * Adapts an OfferDispatcher to the IDispatcher interface by handing it each offer separately,
 * together with the shared profile data and channel. initialize and shutdown do nothing, and the
 * name is simply stored for getName.
 */
package com.pridaria.interact.eventhandler.triggeredmessage.dispatchers;

import com.ibm.interact.offerorchestration.offerdispatcher.OfferDispatcher;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways.OMOOutboundGatewayAdapter;
import com.pridaria.interact.exceptions.InteractException;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.logging.InteractLogger;

import java.util.Collection;
import java.util.Map;

/**
 * This class adapts the OfferDispatcher {@link com.ibm.interact.offerorchestration.offerdispatcher.OfferDispatcher}
 * into the triggered message dispatcher. This code is used with the Triggered Message Feature.
 *
 */
public class OMODispatcherAdapter implements IDispatcher {
	private static final InteractLogger _logger = InteractLogger.getLogger(OMOOutboundGatewayAdapter.class);

	private final OfferDispatcher dispatcher;
	private String name;
	
	public OMODispatcherAdapter(OfferDispatcher dispatcher) {
		super();
		this.dispatcher = dispatcher;
		
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void initialize(Map<String, String> configurationData) throws CalloutException {
	}

	@Override
	public void shutdown(Map<String, String> configurationData) throws CalloutException {
	}

	@Override
	public boolean dispatch(String channel, String gatewayName, Collection<Offer> offers, NameValuePair[] profileData) throws InteractException {
		// Nothing to send counts as success. Null or empty offers return true without calling the
		// dispatcher.
		if(offers == null || offers.isEmpty()) {
			return true;
		}
		
		// True as soon as any offer is sent. With three offers of which two fail, the result is
		// true; it is false only when every offer fails.
		boolean dispatched = false;
		for(Offer offer : offers) {
			try {
				dispatcher.sendOffer(offer, profileData, channel);
				dispatched = true;
			} catch(Exception e) {
				// A failure is logged and not rethrown, so the remaining offers are still
				// attempted. gatewayName is used only in this message.
				_logger.error("Error dispatching offer " + offer.getOfferName() +
						" to gateway " + gatewayName + 
						" via channel " + channel, e);
			}
		}
		
		return dispatched;
	}

}
