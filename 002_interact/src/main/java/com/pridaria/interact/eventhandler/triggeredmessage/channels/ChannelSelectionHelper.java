/*
 * Builds the pool of candidate outbound channels for one offer, lets a pluggable selector choose
 * from it, then turns the chosen names into runtime channel data. initialize must run before
 * anything else: it creates the single shared instance, using either the default selector or a
 * class loaded by reflection from configuration, and reads two fallback attribute names; until it
 * succeeds, getInstance returns null. selectChannels expands two placeholder channel names into
 * names read from offer attributes or profile session values. It keeps configured order and skips
 * duplicates. Names that ComponentRepository does not know are dropped from the result.
 */
package com.pridaria.interact.eventhandler.triggeredmessage.channels;

import com.pridaria.Campaign.interact.datamodel.triggeredmessage.OutboundChannel;
import com.pridaria.Campaign.interact.datamodel.triggeredmessage.OutboundChannelSelector;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.configuration.bean.ChannelSelectorConfig;
import com.pridaria.interact.eventhandler.triggeredmessage.ComponentRepository;
import com.pridaria.interact.eventhandler.triggeredmessage.TriggeredMessageManager;
import com.pridaria.interact.exceptions.InteractException;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ChannelSelectionHelper {
	private static final InteractLogger _logger = InteractLogger
			.getLogger(ChannelSelectionHelper.class);

	/**
	 * Set only by initialize and read by getInstance; it stays null until initialize has completed
	 * without throwing.
	 */
	private static ChannelSelectionHelper _instance = null;

	private IChannelSelector channelSelector;

	/**
	 * Comma-separated profile attribute names taken from the "profileChannelAttribute" parameter;
	 * may be null, and is used only when the selector bean has no "attribute" entry.
	 */
	private String profileChannelAttributeName;

	/**
	 * Comma-separated offer attribute names taken from the "offerChannelAttribute" parameter; may
	 * be null, and plays the same fallback role for the offer placeholder.
	 */
	private String offerChannelAttributeName;

	public static ChannelSelectionHelper getInstance() {
		return _instance;
	}

	/**
	 * Initialize the channel selector
	 * @throws InteractException
	 */
	public synchronized static void  initialize(ChannelSelectorConfig chSelBean) throws InteractException {
		//if it is already initialized, return directly
		if (_instance != null) {
			// Once an instance exists, later calls have no effect, even if they pass a different
			// configuration.
			return;
		}
		//should never happen if the configuration is in place
		if (chSelBean == null) {
			throw new InteractException("Triggered message configuration cannot be found");
		}
		String channelSelectorName= chSelBean.getName();
		if(_logger.isDebugEnabled()){
			_logger.debug("Channel selection method: "+channelSelectorName);
		}
		IChannelSelector channelSelector = null;
		// The name "Default" is matched without regard to case; any other name needs a class name
		// and a class path.
		if ("Default".equalsIgnoreCase(channelSelectorName)) {
			channelSelector = DefaultChannelSelector.getInstance();
		} else {
			String channelSelectorClassName = chSelBean.getClassname();
			String channelSelectorClassPath = chSelBean.getClasspath();
			try {
				channelSelector = ReflectionUtils.loadClass(channelSelectorClassName,
						channelSelectorClassPath, IChannelSelector.class, null);
			} catch (Exception e) {
				_logger.error("Error initialization channel selector " + channelSelectorName
						+ ". Use the default instead", e);
				channelSelector = DefaultChannelSelector.getInstance();
			}
		}
		// Reached only if the reflective load returns null without throwing.
		if (channelSelector == null) {
			throw new InteractException("No valid channel selector in configured");
		}
		
		Map<String, String> parameters = chSelBean.getParameters();

		// If the selector's own initialize throws, _instance stays null, and a later call to
		// initialize tries again.
		channelSelector.initialize(parameters);

		String profileChannelAttributeName = null;
		String offerChannelAttributeName = null;
		if (parameters != null) {
			profileChannelAttributeName = parameters.get("profileChannelAttribute");
			offerChannelAttributeName = parameters.get("offerChannelAttribute");
		}
		// The instance is published last, so no caller can see a helper whose selector has not
		// been initialized.
		_instance = new ChannelSelectionHelper(channelSelector, 
				profileChannelAttributeName, offerChannelAttributeName);
	}

	/**
	 * Does nothing if initialize never succeeded; it does not clear _instance, so a later
	 * initialize call returns early.
	 */
	public synchronized static void shutdown(Map<String, String> parameters) throws CalloutException {
		if (_instance != null) {
			_instance.channelSelector.shutdown(parameters);
		}
	}
	
	private ChannelSelectionHelper(IChannelSelector channelSelector,
			String profileChannelAttributeName, String offerChannelAttributeName) {
		this.channelSelector = channelSelector;
		this.profileChannelAttributeName = profileChannelAttributeName;
		this.offerChannelAttributeName =offerChannelAttributeName; 
	}
	
	
	/**
	 * Call the channel selector to pick a set of channels for the offer
	 * @return the runtime channels that were selected and are known to the repository
	 */
	public List<OutboundChannelData> selectChannels(IInteractSession session,
			OutboundChannelSelector channelSelectorBean, TriggeredMessageManager tmManager, Offer offer) {
		
		//collect the available channels with their parameters, expanding the offer and profile placeholders
		Map<String, Map<String, Object>> availableChannels = new LinkedHashMap<String, Map<String, Object>>();
		// The LinkedHashMap keeps configured order, which matters to selectors that stop at the
		// first valid channel. Example: channels [email, _@offer#_] with the offer attribute
		// Channel="SMS,Email" yield email and then sms. Email keeps its own parameter map, sms
		// gets the placeholder's map, and the second "email" is skipped.
		Collection<OutboundChannel> cfgChannels = channelSelectorBean.getChannels();
		for (OutboundChannel oc : cfgChannels) {
			
			String chName = oc.getName();
			Map<String, Object> chParamMap = oc.getParamMap();
			if ("_@offer#_".equals(chName)) {
				// Both placeholders read the "attribute" entry from the selector bean's parameter
				// map, not from the placeholder channel's map.
				List<String> candidateChannels = getOfferPreferredChannels(channelSelectorBean.getParamMap(), offer);
				if (candidateChannels != null & !candidateChannels.isEmpty()) {
					for (String ch : candidateChannels) {
						if (!availableChannels.containsKey(ch)) {
							// Every name expanded from a placeholder shares that placeholder
							// entry's parameter map.
							availableChannels.put(ch, chParamMap);
						}
					}
				}
			} else if ("_@profile#_".equals(chName)) {
				List<String> candidateChannels = getProfilePreferredChannels(channelSelectorBean.getParamMap(), 
						session.getSessionData());
				if (candidateChannels != null & !candidateChannels.isEmpty()) {
					for (String ch : candidateChannels) {
						if (!availableChannels.containsKey(ch)) {
							availableChannels.put(ch, chParamMap);
						}
					}
				}
			} else {
				if (!availableChannels.containsKey(chName)) {
					availableChannels.put(chName, chParamMap);
				}
			}
		}
		
		// The selector sees only names and their parameters; each name it returns is used as a key
		// back into availableChannels to attach those parameters.
		List<String> channelNames = channelSelector.selectChannels(availableChannels, offer, session.getSessionData());
		
		//resolve the selected names to the runtime channels
		List<OutboundChannelData> channels = new ArrayList<OutboundChannelData>();
		for (String chName : channelNames) {
			// A name the repository does not know is skipped, so the result can be shorter than
			// the selector's list, or empty.
			DeliveryChannel channel = ComponentRepository.getInstance().getOutboundChannel(chName);
			if (channel != null) {
				channels.add(new OutboundChannelData(channel, availableChannels.get(chName)));
			}
		}
		
		return channels;
	}
	
	
	
	/**
	 * Chooses which offer attributes to read in this order: the bean's "attribute" value,
	 * lowercased; then offerChannelAttributeName; then "Channel". Their values are split on commas
	 * and lowercased. Duplicates are kept here and removed by the caller.
	 */
	private List<String> getOfferPreferredChannels(Map<String, Object> channelParam, Offer offer) {
		List<String> candidateChannels = new ArrayList<String>();
		
		String channelAttributeStr = (String) channelParam.get("attribute");
		List<String> attrsForChannel = null;
		if (!StringUtils.isBlank(channelAttributeStr)) {
			attrsForChannel = Arrays.asList(channelAttributeStr.toLowerCase().split(","));
		} else if (!StringUtils.isBlank(offerChannelAttributeName)) {
			attrsForChannel = Arrays.asList(offerChannelAttributeName.split(","));
		} else {
			attrsForChannel = Arrays.asList("Channel");
		}
		
		//find the the candidate channels for the list of attributes
		NameValuePair[] offerAttrs = offer.getAdditionalAttributes();
		//convert the array of NVP to the Map<NVP>
		Map<String, NameValuePair> nvpMap = new HashMap<String, NameValuePair>(offerAttrs.length);
		// If two attributes share a name, the later one replaces the earlier one in the map.
		for (NameValuePair nvp : offerAttrs) {
			nvpMap.put(nvp.getName(), nvp);
		}
		
		for (String attr : attrsForChannel) {
			NameValuePair nvp = nvpMap.get(attr);
			// Only string-typed attributes count. Example: Channel="Email,SMS" gives
			// ["email","sms"], while a numeric attribute with that name is ignored.
			if (nvp != null && nvp.getValueDataType().equals("string")) {
				//get the preferred Channel and parse it
				String preferedChannelStr = nvp.getValueAsString();
				if (!StringUtils.isBlank(preferedChannelStr)) {
					List<String> channelList = Arrays.asList(preferedChannelStr.toLowerCase().split(","));
					candidateChannels.addAll(channelList);
				}
			}
		}

		return candidateChannels;	
	}
	

	/**
	 * Get the candidate channels from profile properties, each of the value may contain a list of
	 * comma-separated names 
	 * @param channelParam the channel selector parameters
	 * @param sessionData the interact session data holding the profile
	 * @return the candidate channel names
	 */
	private List<String> getProfilePreferredChannels(Map<String, Object> channelParam, IInteractSessionData sessionData) {
		List<String> candidateChannels = new ArrayList<String>();
		
		String channelAttributeStr = (String) channelParam.get("attribute");
		List<String> attrsForChannel = null;
		// Uses the same order of precedence as the offer lookup, with profileChannelAttributeName
		// as the fallback.
		if (!StringUtils.isBlank(channelAttributeStr)) {
			attrsForChannel = Arrays.asList(channelAttributeStr.toLowerCase().split(","));
		} else if (!StringUtils.isBlank(profileChannelAttributeName)) {
			attrsForChannel = Arrays.asList(profileChannelAttributeName.split(","));
		} else {
			attrsForChannel = Arrays.asList("Channel");
		}
		
		//find the the candidate channels for the list of attributes
		for (String attr : attrsForChannel) {
			// A profile value that is missing or blank adds nothing; a value such as "Web,Email"
			// adds "web" and "email".
			String preferedChannelStr = (String) sessionData.getValue(attr);
			if (!StringUtils.isBlank(preferedChannelStr)) {
				List<String> channelList = Arrays.asList(preferedChannelStr.toLowerCase().split(","));
				candidateChannels.addAll(channelList);
			}
		}

		return candidateChannels;
	}
}
