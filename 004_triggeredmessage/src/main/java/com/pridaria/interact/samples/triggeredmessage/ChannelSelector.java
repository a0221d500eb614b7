package com.pridaria.interact.samples.triggeredmessage;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.eventhandler.triggeredmessage.channels.IChannelSelector;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * A sample channel selector
 * 
 * It selects the first available channel that the offer supports.
 *
 */
public class ChannelSelector implements IChannelSelector {
	
	// singleton pattern
	public static ChannelSelector getInstance() {
		return _instance;
	}
	
	private static ChannelSelector _instance = new ChannelSelector();
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	private String name;
	
	private volatile boolean initialized = false;

	private ChannelSelector() {
		}

	public synchronized void initialize(Map<String, String> configurationData)
			throws CalloutException {
		// Repeat calls do nothing until shutdown clears the flag.
		if (initialized)
			return;

		initialized = true;
	}

	public synchronized void shutdown(Map<String, String> configurationData)
			throws CalloutException {
		initialized = false;

	}
	
	public List<String> selectChannels(
			Map<String, Map<String, Object>> availableChannels, Offer offer,
			IInteractSessionData sessionData) {
		List<String> channelsForOffer = new ArrayList<String>();

		Set<String> supportedChannels = this
				.getOfferSupportedChannels(offer);

		Set<Map.Entry<String, Map<String, Object>>> channels = availableChannels
				.entrySet();

		// Simple Selector
		// It always return the first channel in the channel queue
		// if the channel is supported by this offer
		// Offer can declare its supported channel as trigger message flowchart
		// configuration of Interact campaign. If an offer does not declare
		// supported channel, we assume all the available channels are
		// supported by this offer.
		for (Map.Entry<String, Map<String, Object>> eCh : channels) {
			String chName = eCh.getKey();
			// A null or empty set means the offer declares no channels, so every available channel
			// qualifies.
			if (supportedChannels != null && !supportedChannels.isEmpty()) {
				if (!supportedChannels.contains(chName))
					continue;
			}
			channelsForOffer.add(chName);
			// At most one channel is returned. Which one comes first depends on the iteration
			// order of the given map. The list is empty when no channel matches or the map is
			// empty.
			break;
		}

		return channelsForOffer;
	}
	
	private Set<String> getOfferSupportedChannels(Offer offer) {
		final String offerSupportedChannelAttributeName = "supportedChannels";
		
		// A case-insensitive set, so a later contains check matches channel names whatever their
		// case. Names are also lowercased before they are added.
		Set<String> candidateChannels = new TreeSet<String>(
				String.CASE_INSENSITIVE_ORDER);
		
		NameValuePair[] offerAttrs = offer.getAdditionalAttributes();
		
		for(NameValuePair nvp : offerAttrs) {
			if(nvp== null) 
				continue;
			// The attribute name is matched ignoring case, and the value counts only if its data
			// type is exactly "string".
			if(offerSupportedChannelAttributeName.equalsIgnoreCase(nvp.getName())
					&& "string".equals(nvp.getValueDataType())) {
				String preferedChannelStr = nvp.getValueAsString();
				if(!StringUtils.isBlank(preferedChannelStr)) {
					// Example: " Email, ,SMS " splits into "email", "" and "sms", and the set
					// becomes {email, sms}. Empty entries are dropped after trimming.
					List<String> channelList = Arrays.asList(preferedChannelStr.toLowerCase().split(","));
					for(String ch:channelList) {
						ch = ch.trim();
						if(ch.length() > 0)
							candidateChannels.add(ch);
					}
				}
				// Only the first matching attribute is used, even when its value is blank, so any
				// later attribute with the same name is ignored.
				break;
			}
		}
		
		return candidateChannels;
	}
}
