/*
 * Accumulates live contact and accept counts per offer and per offer/attribute/value in a
 * concurrent map, using BaseLearningData helpers to create missing entities and read counts. Every
 * mutator is synchronized, so creating an entity and incrementing it happen as one step with
 * respect to other mutators, while reads go to the concurrent map without locking. Offer totals
 * and attribute totals are kept apart: addOfferContact and addOfferAccept update only the offer,
 * while addContact and addAccept update only the attribute and its value.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.treatment.optimization.v2.ILearningInMemoryData;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class was created with the intention to encapsulate the details of how data is extracted given an
 * offerId or an offerId,attr,val combination
 */
public class LearningInMemoryData extends BaseLearningData implements ILearningInMemoryData {
    
    private final ConcurrentHashMap<Long, OfferEntity> data = new ConcurrentHashMap<Long, OfferEntity>();

    public LearningInMemoryData() {

    }

    /**
     * Gets the number of accepts seen for a given offerId, attrName, and attrValue
     * 
     * @param offerId
     * @param attributeName
     * @param attributeValue
     * @return the current accept count
     */
    @Override
    public long getCurrentAcceptCount(long offerId, String attributeName, Object attributeValue) {
        return super.getAttributeValueAcceptCount(data, offerId, attributeName, attributeValue);
    }

    @Override
    public long getCurrentAcceptCount(long offerId) {
        return super.getOfferAcceptCount(data, offerId);
    }

    @Override
    public long getCurrentPresentCount(long offerId, String attributeName, Object attributeValue) {
        return super.getAttributeValuePresentCount(data, offerId, attributeName, attributeValue);
    }

    @Override
    public long getCurrentPresentCount(long offerId) {
        return super.getOfferPresentCount(data, offerId);
    }

    @Override
    public synchronized void addOfferContact(long offerId) {

        // A null attribute name and value ask only for the offer entity, with no attribute under
        // it.
        OfferEntity offer = super.createEntityIfAbsent(data, offerId, null, null);
        offer.addPresentCount(1);

    }

    @Override
    public synchronized void addOfferAccept(long offerId) {

        OfferEntity offer = super.createEntityIfAbsent(data, offerId, null, null);
        offer.addAcceptCount(1);
    }

    @Override
    public synchronized void addContact(long offerId, String attributeName, Object attributeValue) {

        OfferEntity offer = super.createEntityIfAbsent(data, offerId, attributeName, attributeValue);

        // If no attribute entity exists under this name, nothing is counted.
        AttributeEntity attr = offer.getAttribute(attributeName);

        if (attr != null) {
            attr.addPresentCount(1);

            AttributeValueEntity attrValue = attr.getAttributeValue(attributeValue);
            // When the attribute exists, its total rises on every call, but the value count rises
            // only for a non-null value; e.g. two contacts with values A and null leave the
            // attribute at 2 and A at 1.
            if (attributeValue != null) {
                attrValue.addPresentCount(1);
            }
        }
        
    }

    @Override
    public synchronized void addAccept(long offerId, String attributeName, Object attributeValue) {

        OfferEntity offer = super.createEntityIfAbsent(data, offerId, attributeName, attributeValue);

        AttributeEntity attr = offer.getAttribute(attributeName);

        if (attr != null) {
            attr.addAcceptCount(1);

            // Same rule as in addContact, applied to accept counts.
            AttributeValueEntity attrValue = attr.getAttributeValue(attributeValue);
            if (attributeValue != null) {
                attrValue.addAcceptCount(1);
            }
        }
    }

    @Override
    public List<OfferEntity> getOffers() {
        return super.getOffers(data);
    }
}
