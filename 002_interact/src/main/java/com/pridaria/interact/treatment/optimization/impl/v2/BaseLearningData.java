/*
 * Reads and creates entries in a three-level tree held in a map from offer id to OfferEntity,
 * where each offer holds attributes and each attribute holds attribute values. The count getters
 * walk down the tree and return 0, and getAttributeValue returns null, as soon as a level is
 * missing. createEntityIfAbsent fills in missing levels top-down and writes new offers into the
 * given map, so that map must accept puts.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BaseLearningData {
    public long getAttributeValueAcceptCount(Map<Long, OfferEntity> data, long offerId, String attributeName, Object attributeValue){
        AttributeValueEntity val = getAttributeValue(data, offerId, attributeName, attributeValue);
        long acceptCount =  val == null ? 0 : val.getAcceptCount();
        return acceptCount;
    }
    public long getAttributeValuePresentCount(Map<Long, OfferEntity> data, long offerId, String attributeName, Object attributeValue){
        AttributeValueEntity val = getAttributeValue(data, offerId, attributeName, attributeValue);
        long presentCount = val == null ? 0 : val.getPresentCount();
        return presentCount;
    }
    public AttributeValueEntity getAttributeValue(Map<Long, OfferEntity> data, long offerId, String attributeName, Object attributeValue){
        OfferEntity offerEntity = null;
        AttributeEntity attributeEntity = null;
        AttributeValueEntity attributeValueEntity = null;
        // The chained conditionals stop at the first missing level: no offer, no attribute of that
        // name, or no such value each give null.
        AttributeValueEntity val = (offerEntity = data.get(offerId)) == null ? null : (attributeEntity = offerEntity.getAttribute(attributeName)) == null ? null : (attributeValueEntity = attributeEntity.getAttributeValue(attributeValue)) == null ? null : attributeValueEntity;  
        return val;
    }
    public long getOfferAcceptCount(Map<Long, OfferEntity> data, long offerId){
        return data.get(offerId) == null ? 0 : data.get(offerId).getAcceptCount();
    }
    public long getOfferPresentCount(Map<Long, OfferEntity> data, long offerId){
        return data.get(offerId) == null ? 0 : data.get(offerId).getPresentCount();
    }
    public long getAttributePresentCount(Map<Long, OfferEntity> data, long offerId, String attributeName){
        // A missing offer or a missing attribute both give 0 rather than an exception.
        long presentCount = data.get(offerId) == null ? 0 : data.get(offerId).getAttribute(attributeName) == null ? 0 : data.get(offerId).getAttribute(attributeName).getPresentCount();       
        return presentCount;
    }
    public long getAttributeAcceptCount(Map<Long, OfferEntity> data, long offerId, String attributeName){
        long acceptCount = data.get(offerId) == null ? 0 : data.get(offerId).getAttribute(attributeName) == null ? 0 : data.get(offerId).getAttribute(attributeName).getAcceptCount();        
        return acceptCount;
    }

    public OfferEntity createEntityIfAbsent(Map<Long, OfferEntity> data, long offerId, String attributeName, Object attributeValue){
        OfferEntity offerEntity = data.get(offerId);
        if(offerEntity == null){
            offerEntity = new OfferEntity(offerId);
            data.put(offerId,offerEntity);
        }
        // With a null attribute name only the offer is ensured; with a null value the offer and
        // attribute are ensured but no value entry is made.
        if(attributeName != null) createEntityIfAbsent(offerEntity, attributeName, attributeValue);
        return offerEntity;
    }  
    private void createEntityIfAbsent(OfferEntity offer,String attrName, Object attrValue){   
        if(attrName == null) return;
        AttributeEntity attribute = offer.getAttribute(attrName);
        if(attribute == null){
            attribute = new AttributeEntity(attrName);
            offer.addAttribute(attribute);
        }
        createEntityIfAbsent(attribute, attrValue);
    }
    private void createEntityIfAbsent(AttributeEntity attr, Object attrValue){
        if(attrValue == null) return;
        AttributeValueEntity attributeValueEntity = attr.getAttributeValue(attrValue);
        if(attributeValueEntity == null){
            // The one-argument constructor marks the new value entity created with zero counts, so
            // it reports as new until postSave.
            attributeValueEntity = new AttributeValueEntity(attrValue);
            attr.addAtttributeValue(attributeValueEntity);
        }
    }
    /**
     * Returns a new list holding the same offer objects, so adding or removing list items does not
     * touch the map, but changes to the offers do.
     */
    public List<OfferEntity> getOffers(Map<Long, OfferEntity> data){
        List<OfferEntity> list = new ArrayList<OfferEntity>();
        for(Map.Entry<Long, OfferEntity> entry : data.entrySet()){
            list.add(entry.getValue());
        }
        return list;
    }
}
