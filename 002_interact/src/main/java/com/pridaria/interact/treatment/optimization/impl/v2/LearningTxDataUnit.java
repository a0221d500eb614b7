/*
 * Bundles one offer's present and accept counts, fixed at construction, with its attribute values
 * grouped by attribute name. Values are only ever added, never replaced or removed.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One offer's counts and its attribute values, written to the Tx tables as one unit.
 */
public class LearningTxDataUnit {
	private final long offerId;
	private final long offerPresentCount;
	private final long offerAcceptCount;
	/**
	 * Attribute values by attribute name, in the order they were added.
	 */
	private final Map<String, List<AttributeValueEntity>> attributeValues = new LinkedHashMap<String, List<AttributeValueEntity>>();

	public LearningTxDataUnit(long offerId, long offerPresentCount, long offerAcceptCount) {
		this.offerId = offerId;
		this.offerPresentCount = offerPresentCount;
		this.offerAcceptCount = offerAcceptCount;
	}

	public void addOfferAttribute(String attributeName, AttributeValueEntity value) {
		List<AttributeValueEntity> values = attributeValues.get(attributeName);
		// The first value for a name creates that name's list, and later values are appended,
		// duplicates included.
		if (values == null) {
			values = new ArrayList<AttributeValueEntity>();
			attributeValues.put(attributeName, values);
		}
		values.add(value);
	}

	public long getOfferId() {
		return offerId;
	}

	public long getOfferPresentCount() {
		return offerPresentCount;
	}

	public long getOfferAcceptCount() {
		return offerAcceptCount;
	}

	/**
	 * Returns the map's entry set view rather than a copy, so names come out in first-added order.
	 */
	public Set<Map.Entry<String, List<AttributeValueEntity>>> getAttributeValues() {
		return attributeValues.entrySet();
	}
}
