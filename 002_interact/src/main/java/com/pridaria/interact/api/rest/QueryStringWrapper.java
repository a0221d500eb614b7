/*
 * Reads Interact request values out of the JSON object held in the json field. The no-argument
 * constructor leaves that field null, so every method that reads the field then returns null or an
 * empty list. Name/value pair lists come from arrays of objects with "n", "t" and "v" members, and
 * each reader applies the same filter to them. getGetOfferRequests builds offer requests whose
 * attribute requirements are parsed recursively by getOfferAttributeRequirements, which reuses
 * getParameters for the "attributes" array. getAudienceIDParametersNVP instead passes each pair
 * through validate, which can throw InvalidInputDataException.
 */
package com.pridaria.interact.api.rest;

import com.pridaria.interact.api.GetOfferRequest;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.api.OfferAttributeRequirements;
import com.pridaria.interact.exceptions.InvalidInputDataException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * 
 * Reads request values from a JSON object
 *
 */
public final class QueryStringWrapper{

	private JSONObject json;

	public QueryStringWrapper(JSONObject json) {
		super();
		this.json = json;
	}
	
	public QueryStringWrapper() {
		super();
	}
	
	
	/**
	 * Get a top level parameter
	 */
	public String get(String key) throws JSONException {
		String value;
		// Returns null when no object is wrapped or when isNull reports the key; any other value,
		// including a number or a nested object, is turned into text by String.valueOf.
		if (json!=null && ! json.isNull(key)){
			 value = String.valueOf( json.get(key) );
		} else {
			value = null;
		}
		return value;
	}

	
	/**
	 * Get parameters for a sessionStart command
	 * Audience ID is the audience IDs required by the call to startSession()
	 * 
	 */
	public List<NameValuePair> getAudienceIDs() throws JSONException{
		
		List<NameValuePair> audienceIdList = new ArrayList<NameValuePair>();
		// The list stays empty when no object is wrapped or the "audienceID" key is absent; unlike
		// getParameters, this reads the array with optJSONArray.
		if (json!=null && json.has("audienceID")){
			JSONArray params = json.optJSONArray("audienceID");

			NameValuePair nvp;

			for(int idx = 0;idx<params.length();idx++){
				// Each array element must be an object, since any other element type makes this
				// cast throw ClassCastException.
				JSONObject p = (JSONObject) params.get(idx);

				//Ignore empty parameters
				if( null != p && null != p.getString("n") && null != p.getString("t") && null != p.get("v")) { 
					
					nvp = new NameValuePairImpl(p.getString("n"),p.getString("t"),p.get("v"));
					
					// A pair is kept only if NameValuePairImpl yields at least one of a date,
					// numeric or string value for it.
					if ( nvp.getValueAsDate() != null || nvp.getValueAsNumeric() != null || nvp.getValueAsString()!=null )
						audienceIdList.add(nvp);
				}
			}
			return audienceIdList;
		}
		else
			return audienceIdList;
	}
	
	
	/**
	 * Get the GetOfferRequests
	 */
	public List<GetOfferRequest> getGetOfferRequests() throws JSONException{
		List<GetOfferRequest> getOfferRequestList = new ArrayList<GetOfferRequest>();
		
		if (json!=null && json.has("getOfferRequests")){
			
		
		if (! json.isNull("getOfferRequests") ){
			JSONArray getOfferRequests = json.getJSONArray("getOfferRequests");
			
			for (int x=0 ; x<getOfferRequests.length(); x++){
				JSONObject jObject = (JSONObject)getOfferRequests.get(x);
				
				GetOfferRequest getOfferRequest = new GetOfferRequest();
				// Each element must supply dupPolicy, ip and numberRequested; its offerAttribReq
				// object goes to getOfferAttributeRequirements, which returns an empty
				// requirements object when handed null.
				getOfferRequest.setDuplicationPolicy(jObject.getInt("dupPolicy"));
				getOfferRequest.setIpName(jObject.getString("ip"));
				getOfferRequest.setNumberRequested(jObject.getInt("numberRequested"));
				JSONObject jsonObj = jObject.getJSONObject("offerAttribReq");
				getOfferRequest.setOfferAttributes(getOfferAttributeRequirements(jsonObj));
				
				getOfferRequestList.add(getOfferRequest);
			}
		}
		
		
			
			return getOfferRequestList;
		}
		else
			return getOfferRequestList;
	
		
		
	}
	
	
	
	/**
	 * Builds one requirements node and recurses into "childOfferAttrReqs", so nested requirement
	 * objects become an OfferAttributeRequirements tree of the same shape.
	 */
	public OfferAttributeRequirements getOfferAttributeRequirements(JSONObject jObject) throws JSONException {
		
		OfferAttributeRequirements offerAttributeRequirements = new OfferAttributeRequirements();
		
		if (jObject == null) return offerAttributeRequirements;
	
		
		offerAttributeRequirements.setNumberRequested(jObject.getInt("numberRequested"));
		
		// The first getParameters call only sizes the array; the second parses "attributes" again
		// and fills it, and every element it adds is a NameValuePairImpl, so the typed array
		// accepts them.
		NameValuePairImpl[] nvpArray = new NameValuePairImpl[getParameters(jObject, "attributes").size()];
		
		offerAttributeRequirements.setAttributes(getParameters(jObject, "attributes").toArray(nvpArray));
		
		if (! jObject.isNull("childOfferAttrReqs") ){
			
			JSONArray offerAttributeRequirementsJSONArray = jObject.getJSONArray("childOfferAttrReqs");
			
			// Child requirements are set only for a present, non-empty array; otherwise the node
			// keeps whatever default OfferAttributeRequirements starts with.
			if (! offerAttributeRequirementsJSONArray.isEmpty() ) {
				List<OfferAttributeRequirements> childAttributes = new ArrayList<OfferAttributeRequirements>();
				for (int x = 0; x < offerAttributeRequirementsJSONArray.length(); x++) {
					JSONObject childJSONObject = (JSONObject) offerAttributeRequirementsJSONArray.get(x);
					childAttributes.add(getOfferAttributeRequirements(childJSONObject));
				}
				offerAttributeRequirements.setChildRequirements(childAttributes);
			}
		}
		
		return offerAttributeRequirements;
	}
	
	
	public List<NameValuePair> getTemporaryAudienceIDParameters() throws JSONException{
		
		// Reads pairs from the wrapped object's "auIdParams" array with the same filter as
		// getParameters.
		return getParameters(json,"auIdParams");
	}
	
	
	/**
	 * Get parameters for a request
	 * Parameters are the parameters passed to the startSession() and setAudience() methods
	 * 
	 */
	public List<NameValuePair> getParameters() throws JSONException{
		
		return getParameters(json);
	}
	public List<NameValuePair> getParameters(JSONObject jsonObject) throws JSONException{
		
		return getParameters(jsonObject, "parameters");
	}
	
	/**
	 * Shared reader behind the other getParameters overloads and getOfferAttributeRequirements: a
	 * null object or an absent node yields an empty list, and an element whose n, t or v reads as
	 * null is skipped.
	 */
	public List<NameValuePair> getParameters(JSONObject jsonObject , String nodeName) throws JSONException{
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();

		if (jsonObject!=null && jsonObject.has(nodeName)){
			JSONArray params = jsonObject.getJSONArray(nodeName);

			NameValuePair nvp;

			for(int idx = 0;idx<params.length();idx++){
				JSONObject p = (JSONObject) params.get(idx);

				//Ignore empty parameters
				if( null != p && null != p.getString("n") && null != p.getString("t") && null != p.get("v")) { 
					
					nvp = new NameValuePairImpl(p.getString("n"),p.getString("t"),p.get("v"));
					
					if ( nvp.getValueAsDate() != null || nvp.getValueAsNumeric() != null || nvp.getValueAsString()!=null )
						paramList.add(nvp);
				}
			}
			return paramList;
		}
		else
			return paramList;
	}
	
	/**
	 * Walks the same array as getParameters, but each pair is filled by validate, which also
	 * receives nodeName and may throw InvalidInputDataException, ending the walk at the first
	 * invalid pair. RestServlet calls this only to trigger that check and discards the list.
	 */
	public List<NameValuePair> getAudienceIDParametersNVP(JSONObject jsonObject , String nodeName) throws JSONException, InvalidInputDataException{
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();

		if (jsonObject!=null && jsonObject.has(nodeName)){
			JSONArray params = jsonObject.getJSONArray(nodeName);

			NameValuePair nvp = null;

			for(int idx = 0;idx<params.length();idx++){
				JSONObject p = (JSONObject) params.get(idx);

				//Ignore empty parameters
				if( null != p && null != p.getString("n") && null != p.getString("t") && null != p.get("v")) { 
					nvp =new NameValuePairImpl();
					nvp.validate(p.getString("n"),p.getString("t"),p.get("v"), nodeName);
					if ( nvp.getValueAsDate() != null || nvp.getValueAsNumeric() != null || nvp.getValueAsString()!=null )
						paramList.add(nvp);
				}
			}
			return paramList;
		}
		else
			return paramList;
	}
}
