package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.util.MiscellaneousUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class represents an offer and its attributes
 */
public class OfferEntity{
	/**
	 * Default CTor
	 * 
	 * @param offerId id of the offer
	 */
	public OfferEntity(long offerId) {
		this.offerId = offerId;
		// A concurrent map and atomic counters let several threads add attributes and counts
		// without outside locking.
		attributes = new ConcurrentHashMap<String, AttributeEntity>();
		presentCount = new AtomicLong(0);
		acceptCount = new AtomicLong(0);
	}
	
	/**
	 * Add the attribute object into the offer if the attribute name is not null and the object name does not exist in
	 * the attributes map
	 * 
	 * @param attr Attribute object to be added
	 */
	public AttributeEntity addAttribute(AttributeEntity attr) {
		AttributeEntity attrEntity = null;
		String attrName = attr.getAttributeName();
		if (null != attrName) {
			// Returns the entity already stored under this name when there is one, so callers add
			// values to the shared instance and not to their own copy.
			attrEntity = MiscellaneousUtils.putAndGetFromConcurrentMap(attributes, attrName, attr);
		}
		// Null when the attribute has no name.
		return attrEntity;
	}
	
	/**
	 * Add the attribute value into the attribute object inside the attribute map
	 * if it does not exist
	 * 
	 * @param attributeName The attribute name
	 * @param valueEntity Attribute value object to be added
	 */
	public void addAttributeValue(String attributeName, AttributeValueEntity  valueEntity) {
		// A new entity is built on every call but kept only when the name is not yet present.
		AttributeEntity attrEntity = addAttribute(new AttributeEntity(attributeName));
		attrEntity.addAtttributeValue(valueEntity);
	}
	
	/**
	 * Find the given attribute in the offer and update it with the new value
	 * 
	 * @param attrName The attribute name
	 * @param fromValues Set of values that need to be changed
	 * @param toValue The new value to change to
	 */
	public void changeAttributeValue(String attrName, Set<Object> fromValues, Object toValue) {
		// At most one key can match, since map keys are unique.
		for(Map.Entry<String, AttributeEntity> attr : attributes.entrySet()) {
			if (attr.getKey().equals(attrName)) {
				attr.getValue().changeValue(fromValues, toValue);
			}
		}
	}

	/**
	 * Return the attribute object according to the given attribute name
	 * 
	 * @param key attribute name
	 * @return Attribute object with the matching name
	 */
	public AttributeEntity getAttribute(String key) {
		return key == null ? null : attributes.get(key);
	}
	
	/**
	 * Return the present count of the offer
	 * 
	 * @return Offer present count 
	 */
	public long getPresentCount() {
		return presentCount.get();
	}
	
	/**
	 * Add the present count
	 * 
	 * @param presentCount The number of present count to add
	 */
	public void addPresentCount(long presentCount) {
		this.presentCount.addAndGet(presentCount);
	}
	
	/**
	 * Return the accept count of the offer
	 * 
	 * @return Offer accept count 
	 */
	public long getAcceptCount() {
		return acceptCount.get();
	}

	/**
	 * Add the accept count
	 * 
	 * @param acceptCount The number of accept count to add
	 */
	public void addAcceptCount(long acceptCount) {
		this.acceptCount.addAndGet(acceptCount);
	}

	/**
	 * Returns the offer id
	 * 
	 * @return the offer id
	 */
	public long getOfferId() {
		return offerId;
	}
	
	/**
	 * Return a list of all attributes of the offer
	 * 
	 * @return A list of all attributes
	 */
	public List<AttributeEntity> getAttributes() {
		// A snapshot copy; changes to the returned list do not affect the offer.
		List<AttributeEntity> list = new ArrayList<AttributeEntity>();
		for (Map.Entry<String, AttributeEntity> e : attributes.entrySet()) {
			list.add(e.getValue());
		}
		return list;
	}
	
	/**
	 * Get the offer's accept RWA
	 * 
	 * @return the offer's accept RWA
	 */
	public double getAcceptRwa() {
		return acceptRwa;
	}
	
	/**
	 * Set the offer's accept RWA
	 * 
	 * @param acceptRwa The offer's accept RWA to be set
	 */
	public void setAcceptRwa(double acceptRwa) {
		this.acceptRwa = acceptRwa;
	}

	/**
	 * This method calculates the RWA of all its attributes
	 * 
	 * @param recencyWeight Recency weight
	 * @param recencyPeriodInMS Recency period in millisec
	 */
	public void calculateRWA(double recencyWeight, long recencyPeriodInMS) {
		for(AttributeEntity attr: attributes.values()) {
			attr.calculateRWA(recencyWeight, recencyPeriodInMS);
		}
	}
	
	/**
	 * Update the predictability of the named attribute of this offer, if the attribute exists.
	 * @param name The attribute name
	 * @param predictability The new predictability value
	 */
	public void updatePredictability(String name, int predictability) {
		AttributeEntity attr = attributes.get(name);
		if (attr != null) {
			attr.setPredictability(predictability);
		}
	}

	private final long offerId;
	private final AtomicLong presentCount;
	private final AtomicLong acceptCount;
	/**
	 * Not atomic or volatile, unlike the counts.
	 */
	private double acceptRwa;
	private ConcurrentMap<String, AttributeEntity> attributes;
}
