package com.pridaria.interact.eventhandler.triggeredmessage.dispatchers;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.api.rest.JSONTransformer;

import java.util.Collection;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Marshalls and unmarshalls the data for delivery over JMS in JSON format.
 *
 */
public class MessageJSONTransformer {
	private static final String TAG_PROFILE_ATTRIBUTES = "profile";
	private static final String TAG_OFFERS = "offers";
	private static final String TAG_GATEWAY = "gateway";
	private static final String TAG_CHANNEL = "channel";
	
	/**
	 * Marshall the entire data set so that can send to 'gateway'. The data set includes:
	 * <ul>
	 * <li>channel name</li>
	 * <li>Gateway id: the gateway to which this message should be routed to.</li>
	 * <li>list of offers, if any</li>
	 * <li>profile attributes</li>
	 * </ul>
	 * 
	 * @param outOffer the data to marshall
	 * @return the JSON string
	 * @throws JSONException if the data could not be converted to JSON
	 */
	public static String getJSONForDelivery(OutboundOffer outOffer) throws JSONException {
		final String channelName = outOffer.getChannel();
		final String gatewayName = outOffer.getGateway();
		final Collection<Offer> offers = outOffer.getOffers();
		final NameValuePair[] profileData = outOffer.getProfileData();
		
		final JSONObject json = new JSONObject();

		// add meta fields: channel, gateway id
		json.put(TAG_CHANNEL, channelName);
		json.put(TAG_GATEWAY, gatewayName);
		
		// A null or empty offer list leaves the "offers" key out, and the reader then gets null
		// offers rather than an empty list.
		if(offers != null && !offers.isEmpty()) {
			final JSONArray jsonOffers = JSONTransformer.formatOffers(offers);
			json.put(TAG_OFFERS, jsonOffers);
		}
		
		// now plug parameters (profile attributes)
		JSONTransformer.addParametersToJson(TAG_PROFILE_ATTRIBUTES, profileData, json);
		return json.toString();
	}
	
	
	/**
	 * Unmarshalls the JSON payload
	 * @param jsonMessage the JSON string
	 * @return the unmarshalled data; offers are null if the payload has none
	 * @throws JSONException if the payload could not be parsed
	 */
	public static OutboundOffer getOfferForDelivery(String jsonMessage) throws JSONException {
		// Mirrors getJSONForDelivery and must use the same tag names, or messages already queued
		// can no longer be read.
		final JSONObject json = new JSONObject(jsonMessage);

		// optString returns an empty string, not null, when the key is absent.
		final String channelName = json.optString(TAG_CHANNEL);
		final String gatewayName = json.optString(TAG_GATEWAY);
		
		Collection<Offer> offers = null;
		// A missing "offers" key gives null offers, matching the writer, which omits the key when
		// the offer list is empty.
		if(json.has(TAG_OFFERS)) {
			final JSONArray jsonOffers = json.getJSONArray(TAG_OFFERS);
			offers = JSONTransformer.parseOffers(jsonOffers);
		}
		
		// now the profile attributes
		final NameValuePair[] profileData = JSONTransformer.parseParameters(json, TAG_PROFILE_ATTRIBUTES);
		
		return new OutboundOffer(channelName, gatewayName, offers, profileData);
	}
}
