package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.util.IdRange;
import com.pridaria.interact.util.MiscellaneousUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * <p>This class holds accept/present counts and attributes for the last x minutes/day
 * aggregated over all entity from aggregation txs </p>
 */
public class LearningDataEntity {
    
    /**
     * A sorted map keeps offers ordered by id so that getOffersInRange can take a range view.
     */
    private final ConcurrentSkipListMap<Long, OfferEntity> data = new ConcurrentSkipListMap<Long, OfferEntity>();

    public LearningDataEntity() {

    }

    /**
     * Iterates all offers in the data object and sets probability of accept for each offer
     * 
     * @param recencyWt
     */
    public void calculateRWA(double recencyWt) 
    {
        // Each offer is called with 0 as the second argument.
        for (OfferEntity offer : data.values()) {
            offer.calculateRWA(recencyWt, 0);
        }
    }

    /**
     * Update predictability as part of aggregation to reflect live learning data
     * 
     * @param list
     */
    public void updatePredictability(List<EntropyAttribute> list) {
        for (EntropyAttribute e : list) {
            long offerId = e.getOfferId();
            OfferEntity offer = data.get(offerId);
            // Predictability entries for offers not held here are ignored.
            if (offer == null) {
                continue;
            }
            String name = e.getName();
            int predictability = e.getPredictivity();
            offer.updatePredictability(name, predictability);
        }
    }

    public Collection<OfferEntity> getAllOffers() {
        return data.values();
    }

    /**
     * @param offerIdRange
     * @return the offers whose ids lie within the range, both ends inclusive
     */
    public Map<Long, OfferEntity> getOffersInRange(IdRange offerIdRange) {
        // Returns a live view of the map, not a copy, so later changes to the data show through
        // it.
        return data.subMap(offerIdRange.getStartingId(), true, offerIdRange.getEndingId(), true);
    }

    /**
     * Adds the attribute value pairs to the appropriate offer entity.
     * 
     * @param offerId
     * @param attributeName
     */
    public void addValueEntity(long offerId, String attributeName, AttributeValueEntity valueEntity) {
        
        Long offerID = offerId;
        // Under concurrent adds for a new id, the OfferEntity already in the map is used and the
        // new one is thrown away, so the value is always attached to the entity the map holds.
        OfferEntity existingOffer = MiscellaneousUtils.putAndGetFromConcurrentMap(data, offerID,
                new OfferEntity(offerId));
        existingOffer.addAttributeValue(attributeName, valueEntity);
    }
    
    /**
    *
    * Changes the given attribute's values in all offers from any of fromValues to toValue
    * 
    */
   public void changeAttributeValue(String attrName, Set<Object> fromValues, Object toValue) {
       for (OfferEntity attr : data.values()) {
           attr.changeAttributeValue(attrName, fromValues, toValue);
       }
   }
}
