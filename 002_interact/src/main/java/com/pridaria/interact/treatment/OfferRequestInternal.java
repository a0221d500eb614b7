/*
 * Holds the parts of a get-offer request that the treatment code uses: the number of offers, the
 * duplication policy, the attribute requirements and the zone IDs added to it. addZoneID keeps
 * zones unique in insertion order, and getZoneIDs exposes them read-only.
 */
package com.pridaria.interact.treatment;

import com.pridaria.interact.api.GetOfferRequest;
import com.pridaria.interact.api.OfferAttributeRequirements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class OfferRequestInternal {

	private List<Long> zoneIds = new ArrayList<Long>();
	private int numberRequested;
	private int duplicationPolicy;
    private OfferAttributeRequirements offerAttributes;

	public OfferRequestInternal(GetOfferRequest request) {
		this(request.getNumberRequested(), request.getDuplicationPolicy());
		// A request without attribute requirements (null) keeps the empty ones set above.
		if (request.getOfferAttributes() != null)
			offerAttributes = request.getOfferAttributes();
	}
	
	public OfferRequestInternal() {
		this(1, 2);
	}
	
	public OfferRequestInternal(int num, int pol) {
		offerAttributes = new OfferAttributeRequirements(); 
		numberRequested = num;
		duplicationPolicy = pol;
	}
	
	public OfferAttributeRequirements getOfferAttributes() {
		return offerAttributes;
	}
	
	public int getDuplicationPolicy() {
		return duplicationPolicy;
	}

	/**
	 * @return An unmodifiable list of Zone IDs
	 */
	public List<Long> getZoneIDs() {
		// The view is live, so zones added later show through it.
		return Collections.unmodifiableList(zoneIds);
	}
	
	public void addZoneID(Long id) {
		// The duplicate check scans the list, and a repeated id keeps its first position.
		if (!zoneIds.contains(id)) {
			zoneIds.add(id);
		}
	}

	public int getNumberRequested() {
		return numberRequested;
	}
}
