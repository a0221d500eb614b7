/*
 * Routes offers to an outbound gateway. Gateways registered with addAvailableGateway are looked up
 * by the name given to dispatch, and a miss falls back to the SampleOutboundGateway built in
 * initialize, so the fallback exists only after initialize has run. initialize and shutdown are
 * synchronized, while dispatch and addAvailableGateway are not.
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

/**
 * Dispatcher that sends offers through the gateway registered under the requested name, or else
 * through one SampleOutboundGateway it creates itself.
 */
public class SampleDispatcher implements IDispatcher {


    private String name;
    /**
     * Keyed by each gateway's own name at registration time; a later gateway with the same name
     * replaces the earlier one.
     */
    private Map<String, IGateway> availableGateways = new HashMap<String, IGateway>();
    private IGateway gateway;

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final void setName(String name) {
        this.name = name;
    }

    public void addAvailableGateway(final IGateway gateway){

        // Gateways without a name are ignored because dispatch could never find them.
        if(gateway != null && gateway.getName() != null){
            availableGateways.put(gateway.getName(), gateway);
        }
    }

    @Override
    public synchronized void initialize(Map<String, String> configurationData) throws CalloutException {

        // Each call replaces the fallback with a new gateway configured from the same map.
        gateway = new SampleOutboundGateway();
        gateway.initialize(configurationData);
    }

    @Override
    public synchronized void shutdown(Map<String, String> configurationData) throws CalloutException {
        gateway.shutdown(configurationData);
    }



    @Override
    public boolean dispatch(String channel,
            String gatewayName,
            Collection<Offer> offers,
            NameValuePair[] profileData) {

        System.out.println("Dispatching offers " + offers + " to gateway " + gatewayName);

        boolean dispatched = false;

        // A null or unregistered gatewayName finds nothing in the HashMap and so selects the
        // fallback.
        IGateway target = availableGateways.get(gatewayName);
        if(target == null){
            target = gateway;
        }

        // The target is null only before initialize when no gateway is registered under the name.
        if(target == null){
            System.out.println("Invalid gateway: " + gatewayName);
        }else{

            // Success is reported as soon as deliver returns; deliver has no result, so problems
            // inside the gateway do not change the returned value.
            target.deliver(offers, profileData, channel);
//          at this point, we are DONE.
            dispatched = true;

        }

        System.out.println("Dispatching result: " + dispatched);
        return dispatched;
    }

}
