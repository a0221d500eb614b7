// Stand-in for the design-time product's triggered message model (not in this tree): reads a message from the JSON in an event action's details. The JSON layout is this stand-in's own.
package com.pridaria.Campaign.interact.datamodel.triggeredmessage;

import java.util.Iterator;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Reads a triggered message:
 *
 * <pre>
 * {"branches": [
 *   {"rule": {"audienceLevel": "Customer", "expression": "Age &gt; 30"},
 *    "offerSelection": {"method": "SpecificOffers", "zones": [3],
 *                       "offers": [{"id": 12, "score": 50, "predicate": "...", "predicateEnableState": 1}],
 *                       "params": {...}},
 *    "channels": {"params": {"delay": 0, "guarantee": true},
 *                 "channels": [{"name": "Email", "params": {...}}]}}
 * ]}
 * </pre>
 *
 * A branch without "rule" always applies; without "offerSelection" it has no offer selection.
 */
public final class TriggeredMessageJSONParser {

	private TriggeredMessageJSONParser() {
	}

	public static InteractTriggeredMessage fromJSON(String json) throws JSONException {
		JSONObject root = new JSONObject(json);
		InteractTriggeredMessage message = new InteractTriggeredMessage();
		JSONArray branches = root.optJSONArray("branches");
		if (branches != null) {
			for (int i = 0; i < branches.size(); i++) {
				JSONObject branch = branches.getJSONObject(i);
				message.addBranch(new InteractTriggeredMessage.TriggeredMessageBranch(
						readRule(branch.optJSONObject("rule")),
						readOfferSelection(branch.optJSONObject("offerSelection")),
						readChannels(branch.optJSONObject("channels"))));
			}
		}
		return message;
	}

	private static EligibilityRule readRule(JSONObject rule) throws JSONException {
		if (rule == null) {
			return null;
		}
		return new EligibilityRule(optString(rule, "audienceLevel"), optString(rule, "expression"));
	}

	private static OfferSelection readOfferSelection(JSONObject json) throws JSONException {
		if (json == null) {
			return null;
		}
		OfferSelection selection = new OfferSelection(optString(json, "method"));
		JSONArray zones = json.optJSONArray("zones");
		if (zones != null) {
			for (int i = 0; i < zones.size(); i++) {
				selection.getZones().add(Long.valueOf(zones.getLong(i)));
			}
		}
		JSONArray offers = json.optJSONArray("offers");
		if (offers != null) {
			for (int i = 0; i < offers.size(); i++) {
				JSONObject offer = offers.getJSONObject(i);
				selection.getOfferEntries().add(new OfferSelection.OfferEntry(offer.getLong("id"),
						offer.containsKey("score") ? offer.getDouble("score") : 0d, optString(offer, "predicate"),
						offer.containsKey("predicateEnableState") ? offer.getInt("predicateEnableState") : 0));
			}
		}
		readParams(json, selection);
		return selection;
	}

	private static OutboundChannelSelector readChannels(JSONObject json) throws JSONException {
		OutboundChannelSelector selector = new OutboundChannelSelector();
		if (json == null) {
			return selector;
		}
		JSONArray channels = json.optJSONArray("channels");
		if (channels != null) {
			for (int i = 0; i < channels.size(); i++) {
				JSONObject channel = channels.getJSONObject(i);
				OutboundChannel outboundChannel = new OutboundChannel(channel.getString("name"));
				readParams(channel, outboundChannel);
				selector.getChannels().add(outboundChannel);
			}
		}
		readParams(json, selector);
		return selector;
	}

	private static void readParams(JSONObject json, ParameterizableEntity entity) throws JSONException {
		JSONObject params = json.optJSONObject("params");
		if (params != null) {
			for (Iterator<String> keys = params.keys(); keys.hasNext();) {
				String key = keys.next();
				entity.setParameter(key, params.get(key));
			}
		}
	}

	private static String optString(JSONObject json, String key) throws JSONException {
		Object value = json.containsKey(key) ? json.get(key) : null;
		return value == null ? null : value.toString();
	}
}
