/*
 * Holds a single shared registry of dispatchers, gateways and outbound delivery channels, each
 * keyed by its own name in a case-insensitive sorted map. Add methods ignore null and replace an
 * entry with the same name. Lookups match names regardless of case, and the list methods return
 * read-only views of the names in sorted order. clear empties dispatchers and gateways but keeps
 * channels, including the two built-in ones registered at construction.
 */
package com.pridaria.interact.eventhandler.triggeredmessage;

import com.pridaria.interact.eventhandler.triggeredmessage.channels.DeliveryChannel;
import com.pridaria.interact.eventhandler.triggeredmessage.dispatchers.DispatcherContainer;
import com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways.GatewayContainer;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** global "component model": registry of dispatchers, gateways and outbound channels*/

public class ComponentRepository {
	/**
	 * Created eagerly when the class loads.
	 */
	private final static ComponentRepository _instance = new ComponentRepository();
	
	public static ComponentRepository getInstance(){
		return _instance;
	}
	
	private final Map<String, DispatcherContainer> dispatcherMap = new TreeMap<String, DispatcherContainer>(String.CASE_INSENSITIVE_ORDER);  
	private final Map<String, GatewayContainer> gatewayMap = new TreeMap<String, GatewayContainer>(String.CASE_INSENSITIVE_ORDER);  
	private Map<String, DeliveryChannel> channelMap = new TreeMap<String, DeliveryChannel>(String.CASE_INSENSITIVE_ORDER);  //outbound channels case-insensitive/non case sensitive
	
	//hide ctor
	private ComponentRepository(){
		if( channelMap == null ){
			channelMap = new TreeMap<String, DeliveryChannel>(String.CASE_INSENSITIVE_ORDER);  
		}
		// Field initializers run before this body, so the map already exists when the two built-in
		// channels are registered.
		addOutboundChannel( new DeliveryChannel("_@profile#_") );
		addOutboundChannel( new DeliveryChannel("_@offer#_") );
	}

	
	//dispatchers
	public void addDispatcher(DispatcherContainer dispatcher){
		if( dispatcher != null ){
			dispatcherMap.put(dispatcher.getName(), dispatcher);
		}
	}
	
	public DispatcherContainer getDispatcher(String name){
		return dispatcherMap.get(name);
	}
	
	public Collection<String> getAllDispatchers(){
		// The view wraps the live key set, so it shows later additions but cannot be modified.
		return Collections.unmodifiableCollection(dispatcherMap.keySet());
	}
	

	//gateways&gateway providers
	public void addGateway(GatewayContainer gateway){
		if( gateway != null ){
			gatewayMap.put(gateway.getName(), gateway);
		}
	}
	
	public GatewayContainer getGateway(String name){
		return gatewayMap.get(name);
	}
	
	public Collection<String> getAllGateways(){
		return Collections.unmodifiableCollection(gatewayMap.keySet());
	}
	
	public void clear(){
		// Channels are not cleared here.
		dispatcherMap.clear();
		gatewayMap.clear();
	}
	


	//outbound channels
	public void addOutboundChannel(DeliveryChannel channel){
		if( channel != null ){
			channelMap.put(channel.getName(), channel);
		}
	}

	//confirms custom channel name is valid
	public boolean isChannelValid(String channelName){
		// Matching ignores case, so "_@PROFILE#_" finds the built-in "_@profile#_".
		return channelMap.containsKey(channelName);
	}
	public DeliveryChannel getOutboundChannel(String channelName){
		return channelMap.get(channelName);
	}
	
	public Collection<String> getAllOutboundChannels(){
		return Collections.unmodifiableCollection(channelMap.keySet());
	}
	
}
