package com.pridaria.interact.eventhandler.triggeredmessage.channels;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.api.OfferImpl;
import com.pridaria.interact.eventhandler.triggeredmessage.BaseTriggeredMessageImpl;
import com.pridaria.interact.eventhandler.triggeredmessage.TriggeredMessageManager;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Default channel selector, it will pick the first channel that is valid
 * Validation criteria: offer not expired AND offer effective date is valid
 */
public class DefaultChannelSelector extends BaseTriggeredMessageImpl  implements IChannelSelector {
	private static final InteractLogger _logger = InteractLogger
			.getLogger(DefaultChannelSelector.class);

	/**
	 * Eagerly created singleton; initialize sets its state only once, so parameters passed to
	 * later calls are ignored.
	 */
	private static DefaultChannelSelector _instance = new DefaultChannelSelector();

	public static DefaultChannelSelector getInstance() {
		return _instance;
	}

	private volatile boolean initialized = false;

	private String offerSupportedChannelAttributeName;

	private DefaultChannelSelector() {
		
	}
	
	public synchronized void initialize(Map<String, String> parameters) throws CalloutException {
		if (initialized){
			return;
		}
		if(parameters != null){
			offerSupportedChannelAttributeName = parameters.get("offerSupportedChannelAttribute");
		}
		this.initialized = true;
	}

	/**
	 * Returns at most one channel, the first in map order that the offer supports, that the offer
	 * will not have expired by, and that the offer is effective at. Returns an empty list when the
	 * offer is null or no channel passes.
	 */
	@Override
	public List<String> selectChannels(Map<String, Map<String, Object>> availableChannels, Offer offer, IInteractSessionData sessionData) {
		
		if(offer==null){
			return Collections.EMPTY_LIST;
		}
		List<String> channelsForOffer = new ArrayList<String>();

		//get the channel support from the offer attribute
		Set<String> supportedChannels = getOfferSupportedChannels(offer);
		
		//check all channels
		for (Map.Entry<String, Map<String, Object>> eCh : availableChannels.entrySet()) {
			String chName = eCh.getKey();
			// A null set means no restriction. An empty set, which comes from a matching attribute
			// with a blank value, rejects every channel.
			if(supportedChannels != null && !supportedChannels.contains(chName)) {
				if(_logger.isDebugEnabled()){
					_logger.debug("Channel "+chName+" is not supported by offer "+offer.getOfferName());
				}
				continue;
			}
			
			
			Map<String, Object> channelParamMap = eCh.getValue();
			
			//if offer will expire at the time of delivery, don't deliver the offer
			boolean willOfferExpire = willOfferExpireAtDelivery(offer, channelParamMap);
			if (willOfferExpire) {
				if(_logger.isDebugEnabled()){
					_logger.debug("Offer "+offer.getOfferName()+" will expire by the time of delivery");
				}
				continue;
			}

			//if offer will not be effective at the time of delivery, don't deliver the offer
			boolean willOfferEffective = willOfferEffectiveAtDelivery(offer, channelParamMap);
			if (!willOfferEffective) {
				if(_logger.isDebugEnabled()){
					_logger.debug("Offer "+offer.getOfferName()+" will not be effective at the time of delivery");
				}
				continue;
			}
			
			if(_logger.isDebugEnabled()){
				_logger.debug("Channel "+chName+" is valid for delivering offer "+offer.getOfferName());
			}
			channelsForOffer.add(chName);
			break;
		}
		
		return channelsForOffer;
	}

	
	/**
	 * The offer counts as expired only if delivery falls after the last millisecond of the
	 * expiration day. For example, expiration 00:00 on day D gives a limit of 23:59:59.999 on D.
	 * Without a delivery time, an OfferImpl or an expiration date, the result is false.
	 */
	private boolean willOfferExpireAtDelivery(Offer offer, Map<String, Object> channelParameters){
		Date timeOfDelivery = TriggeredMessageManager.getTimeOfDelivery(channelParameters);
				
		//without a time of delivery the offer is not considered expired
		if(timeOfDelivery == null){
			return false;
		}
		
		//if the date of delivery is after midnight the expiration date, offer will expire
		if(offer instanceof OfferImpl){
			Object objExp = ((OfferImpl)offer).getAttribute("ExpirationDate");
			if(objExp instanceof NameValuePair){
				NameValuePair nvpExp = (NameValuePair)objExp;
				Date expDate = nvpExp.getValueAsDate(); 
				
				if(expDate != null){
					Calendar expirationDate = new GregorianCalendar();
					expirationDate.setTime(expDate);
					expirationDate.add(Calendar.HOUR_OF_DAY, 24);
					expirationDate.add(Calendar.MILLISECOND, -1);
					
					Calendar deliveryDate = new GregorianCalendar();
					deliveryDate.setTime(timeOfDelivery);
					if(_logger.isTraceEnabled()){
						_logger.trace("Offer "+offer.getOfferName()+" expires at "+expirationDate.getTime()+
								", is supposed to be delivered at "+deliveryDate.getTime());
					}
					return deliveryDate.after(expirationDate);
				}
			} else {
				if(_logger.isTraceEnabled()){
					_logger.trace("Offer "+offer.getOfferName()+" does not have expiration date");
				}
			}
		} else {
			if(_logger.isTraceEnabled()){
				_logger.trace("Offer "+offer.getOfferName()+" is not implemented using OfferImpl, instead, it is "+offer.getClass().getName());
			}
		}
		return false;
	}
	
	/**
	 * The offer is effective when delivery is at or after the effective date's instant;
	 * subtracting 1 ms turns after() into an inclusive test. Missing data counts as effective.
	 */
	private boolean willOfferEffectiveAtDelivery(Offer offer, Map<String, Object> channelParameters){
		
		Date timeOfDelivery = TriggeredMessageManager.getTimeOfDelivery(channelParameters);
		
		//without a time of delivery the offer is considered effective
		if(timeOfDelivery == null){
			return true;
		}
		
		//if the date of delivery is before midnight the effective date, offer is not effective
		if(offer instanceof OfferImpl){
			Object objEff = ((OfferImpl)offer).getAttribute("EffectiveDate");
			if(objEff instanceof NameValuePair){
				NameValuePair nvpEff = (NameValuePair)objEff;
				Date effDate = nvpEff.getValueAsDate(); 
				
				if(effDate != null){
					Calendar effectiveDate = new GregorianCalendar();
					effectiveDate.setTime(effDate);
					effectiveDate.add(Calendar.MILLISECOND, -1);
					
					Calendar deliveryDate = new GregorianCalendar();
					deliveryDate.setTime(timeOfDelivery);
					if(_logger.isTraceEnabled()){
						_logger.trace("Offer "+offer.getOfferName()+" expires at "+effectiveDate.getTime()+
								", is supposed to be delivered at "+deliveryDate.getTime());
					}
					return deliveryDate.after(effectiveDate);
				}
			} else {
				if(_logger.isTraceEnabled()){
					_logger.trace("Offer "+offer.getOfferName()+" does not have effective date");
				}
			}
		} else {
			if(_logger.isTraceEnabled()){
				_logger.trace("Offer "+offer.getOfferName()+" is not implemented using OfferImpl, instead, it is "+offer.getClass().getName());
			}
		}
		return true;
	}
	
	/**
	 * Get the channels supported by the offer from its attributes, each of the values may contain a list of
	 * comma-separated names 
	 * @param offer the offer to be delivered
	 * @return the supported channel names, or null if no restriction applies
	 */
	private Set<String> getOfferSupportedChannels(Offer offer) {
		
		if(StringUtils.isBlank(offerSupportedChannelAttributeName)) {
			// return null if the name is not specified;
			return null; 
		}
		//find the the candidate channels for the list of attributes
		NameValuePair[] offerAttrs = offer.getAdditionalAttributes();
		//convert the array of NVP to the Map<NVP>
		Map<String, NameValuePair> nvpMap = new HashMap<String, NameValuePair>(offerAttrs.length);
		for (NameValuePair nvp : offerAttrs) {
			nvpMap.put(nvp.getName(), nvp);
		}
		
		List<String> attrsForChannel = null;
		attrsForChannel = Arrays.asList(offerSupportedChannelAttributeName.split(","));
		Set<String> candidateChannels = null;
		
		for (String attr : attrsForChannel) {
			NameValuePair nvp = nvpMap.get(attr);
			if (nvp != null && nvp.getValueDataType().equals("string")) {
				if(candidateChannels == null) {
					candidateChannels = new HashSet<String>();
				}
				//get the preferred Channel and parse it
				String preferedChannelStr = nvp.getValueAsString();
				if (!StringUtils.isBlank(preferedChannelStr)) {
					List<String> channelList = Arrays.asList(preferedChannelStr.toLowerCase().split(","));
					
					for(String ch:channelList){
						if (!candidateChannels.contains(ch)) {
							candidateChannels.add(ch);
						}
					}
				}
			}
		}

		return candidateChannels;	
	}
}
