/*
 * Collects the outcome of one simulation: the audience id pairs, the profile attributes turned
 * into a single JSON text, and the offers added one at a time. The constructor fills the audience
 * set. setProfileAttributes and addOffer can then be called in any order. The getters hand out the
 * same set, string and list objects held here, so changes a caller makes to the collections show
 * up in this result. getAllAttributes returns null until setProfileAttributes has run.
 */
package com.pridaria.interact.simulator.restservice;

import com.pridaria.interact.api.NVPUtil;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class SimulationResult {
	
	/**
	 * An unchangeable triple of segment, zone and offer ids. The outer class creates it through
	 * the private constructor, which only addOffer calls.
	 */
	public static class SimulationOffer {
		private final Long segmentId;
		private final Long zoneId;
		private final Long offerId;
		
		
		private SimulationOffer(Long segmentId, Long zoneId, Long offerId) {
			this.segmentId = segmentId;
			this.zoneId = zoneId;
			this.offerId = offerId;
		}


		public Long getSegmentId() {
			return segmentId;
		}


		public Long getZoneId() {
			return zoneId;
		}


		public Long getOfferId() {
			return offerId;
		}


		@Override
		public String toString() {
			return "SimulationOffer [segmentId=" + segmentId + ", zoneId=" + zoneId + ", offerId=" + offerId + "]";
		}
		
		
	}

	
	/**
	 * The comparator treats names that differ only in case as the same key, and TreeSet.add keeps
	 * the entry already stored. For example, adding "CustID" and then "custid" leaves only
	 * "CustID" in the set.
	 */
	private final Set<NameValuePair> audienceId;
	private String attributes;
	private final List<SimulationOffer> offers;

	
	public SimulationResult(NameValuePairImpl[] audienceId){
		// audience id fields are ordered by name, ignoring case
		this.audienceId = new TreeSet<NameValuePair>(new Comparator<NameValuePair>() {
			public int compare(NameValuePair o1, NameValuePair o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});
		offers = new ArrayList<SimulationOffer>();
		
		// A null array throws NullPointerException here, before any entry is added.
		for(NameValuePairImpl nvp : audienceId){
			this.audienceId.add(nvp);
		}
	}

	public void setProfileAttributes(NameValuePair[] attributes) {
		// Null and empty input both store an empty string, not "{}".
		if(attributes == null || attributes.length == 0){
			this.attributes = "";
			return;
		}
		
		try{
			JSONObject json = new JSONObject();
			for(NameValuePair nvp : attributes){
				Object value = NVPUtil.getValue(nvp);
				// dates are written as T{<milliseconds>}
				if(value instanceof Date) {
					value = "T{" + ((Date)value).getTime() + "}";
				}
				// If any put throws, the partly built object is dropped and the catch block
				// rebuilds the whole text from the start.
				json.put(nvp.getName(), value);
			}
			this.attributes = json.toString();
		}
		catch(JSONException e){
			// build the JSON text by hand
			StringBuilder json = new StringBuilder();
			
			// In this fallback, string values are written between quotes exactly as they are, and
			// datetime values become bare millisecond numbers without the T{} wrapper used above.
			json.append("{");
			boolean isFirst = true;
			for(NameValuePair nvp : attributes){
				if(isFirst){
					isFirst = false;
				}
				else{
					json.append(",");
				}
				json.append("\"").append(nvp.getName()).append("\":");
				String type = nvp.getValueDataType();
				if("string".equals(type)){
					json.append("\"").append(nvp.getValueAsString()).append("\"");
				}
				else if("numeric".equals(type)){
					json.append(nvp.getValueAsNumeric().toString());
				}
				else if("datetime".equals(type)){
					json.append(Long.toString(nvp.getValueAsDate().getTime()));
				}
			}
			json.append("}");
			
			this.attributes = json.toString();
		}
	}

	/**
	 * The parameters come in zone, segment, offer order but are passed to the constructor in
	 * segment, zone, offer order.
	 */
	public void addOffer(Long zoneId, Long segmentId, Long offerId) {
		offers.add(new SimulationOffer(segmentId, zoneId, offerId));
	}

	public Set<NameValuePair> getAudienceId() {
		return audienceId;
	}

	public String getAllAttributes() {
		return attributes;
	}

	public List<SimulationOffer> getAllOffers() {
		return offers;
	}

	@Override
	public String toString() {
		return "SimulationResult [audienceId=" + audienceId + ", attributes=" + attributes + ", offers=" + offers + "]";
	}
	
	
    
}
