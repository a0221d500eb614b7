/*
 * Snapshot of response-history settings, adding to the inherited enable flag, cache type and
 * cache. It carries a file cache, an action for orphaned responses, an offer-suppression behavior
 * and a map from response type code to action. Equality and hash chain to the parent first, so two
 * objects match only if both the inherited settings and these four fields match.
 */
package com.pridaria.interact.configuration.bean;

import com.pridaria.interact.services.ServicesManager;
import com.pridaria.interact.services.response.ResponseTypeCodeAction;
import com.pridaria.interact.session.InteractSession;

import java.util.Map;

public class ResponseHistConfig extends ServicesSettingsConfig 
{

	private final LogCacheConfig 									fileCache;
	private final ServicesManager.ActionOnOrphanedResponse 			actionOnOrphanedResponse;
	private final InteractSession.OfferSuppressionBehavior 			suppressionActionOnResponse;
	/**
	 * Keyed by response type code; the map passed in is stored as is, not copied.
	 */
	private final Map<String,ResponseTypeCodeAction> 				responseTypeMap;
	
	public ResponseHistConfig(boolean enableLog, String cacheType,
			LogCacheConfig cache, LogCacheConfig _fileCache,
			ServicesManager.ActionOnOrphanedResponse _actionOnOrphanedResponse,
			InteractSession.OfferSuppressionBehavior _suppressionActionOnResponse,
			Map<String, ResponseTypeCodeAction> _responseTypeMap) {
		
		super(enableLog, cacheType, cache);
		this.fileCache = _fileCache;
		this.actionOnOrphanedResponse = _actionOnOrphanedResponse;
		this.suppressionActionOnResponse = _suppressionActionOnResponse;
		this.responseTypeMap = _responseTypeMap;
	}
	
	public ServicesManager.ActionOnOrphanedResponse getActionOnOrphanedResponse() {
		return actionOnOrphanedResponse;
	}

	public InteractSession.OfferSuppressionBehavior getSuppressionActionOnResponse() {
		return suppressionActionOnResponse;
	}

	
	
	public Map<String,ResponseTypeCodeAction> getResponseTypeMap() {
		return responseTypeMap;
	}	

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starting from the parent's hash keeps it consistent with equals, which also requires the
		// inherited fields to match.
		int result = super.hashCode();
		result = prime
				* result
				+ ((actionOnOrphanedResponse == null) ? 0
						: actionOnOrphanedResponse.hashCode());
		result = prime * result
				+ ((fileCache == null) ? 0 : fileCache.hashCode());
		result = prime * result
				+ ((responseTypeMap == null) ? 0 : responseTypeMap.hashCode());
		result = prime
				* result
				+ ((suppressionActionOnResponse == null) ? 0
						: suppressionActionOnResponse.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The parent comparison runs before the class check, so the inherited fields are compared
		// first.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ResponseHistConfig other = (ResponseHistConfig) obj;
		// Both enum fields are compared by identity, which is correct for enum constants.
		if (actionOnOrphanedResponse != other.actionOnOrphanedResponse)
			return false;
		if (fileCache == null) {
			if (other.fileCache != null)
				return false;
		} else if (!fileCache.equals(other.fileCache))
			return false;
		// Map equality compares entries regardless of insertion order, so the same codes mapped to
		// equal actions compare equal.
		if (responseTypeMap == null) {
			if (other.responseTypeMap != null)
				return false;
		} else if (!responseTypeMap.equals(other.responseTypeMap))
			return false;
		if (suppressionActionOnResponse != other.suppressionActionOnResponse)
			return false;
		return true;
	}


}
