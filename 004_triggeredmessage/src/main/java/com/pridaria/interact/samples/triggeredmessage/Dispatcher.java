/*
 * Routes offers to an outbound gateway. Gateways registered by name are looked up first, and the
 * gateway built in initialize is the fallback for any other name. shutdown passes its
 * configuration to that fallback gateway only.
 */
package com.pridaria.interact.samples.triggeredmessage;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.eventhandler.triggeredmessage.dispatchers.IDispatcher;
import com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways.IGateway;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Dispatcher implements IDispatcher {

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	private String name;

	public void addAvailableGateway(IGateway gateway) {
		if (gateway == null || gateway.getName() == null)
			return;
		// A later gateway with the same name replaces the earlier one.
		availableGateways.put(gateway.getName(), gateway);
	}

	private Map<String, IGateway> availableGateways = new HashMap<String, IGateway>();

	private IGateway gateway;

	public synchronized void initialize(Map<String, String> configurationData)
			throws CalloutException {
		// Both dispatch and shutdown rely on this fallback gateway, so initialize must run first.
		this.gateway = new SampleOutboundGateway();
		gateway.initialize(configurationData);
	}

	public synchronized void shutdown(Map<String, String> configurationData)
			throws CalloutException {

		this.gateway.shutdown(configurationData);

	}

	public boolean dispatch(String channel, String gatewayName,
			Collection<Offer> offers, NameValuePair[] profileData) {

		System.out.println("Dispatching offers " + offers
				+ " to gateway " + gatewayName);

		boolean dispatched = false;

		// An unregistered or null gatewayName gives null here. For example, "sms" with only
		// "email" registered goes to the fallback.
		IGateway target = availableGateways.get(gatewayName);
		if (target == null) {
			target = this.gateway;
		}

		if (target == null) {
			System.out.println("Invalid gateway: " + gatewayName);
		} else {
			target.deliver(offers, profileData, channel);

			// True only means deliver returned without throwing, since deliver reports no result.
			dispatched = true;
		}
		
		System.out.println("Dispatching result: "+dispatched);
		
		return dispatched;
	}

}
