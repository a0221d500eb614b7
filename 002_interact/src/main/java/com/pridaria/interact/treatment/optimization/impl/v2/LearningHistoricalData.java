package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.treatment.optimization.v2.ILearningHistoricalData;
import com.pridaria.interact.util.MiscellaneousUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * This is a container class to hold the historical learning data read from the learning data source.
 * </p>
 */
public class LearningHistoricalData extends BaseLearningData implements ILearningHistoricalData {
    
    /**
     * Keyed by offer id; entities are created on first write and never removed here.
     */
    private final ConcurrentHashMap<Long, OfferEntity> data = new ConcurrentHashMap<Long, OfferEntity>();
    
    private LearningCacheManager learningCacheManager;

    public LearningHistoricalData(LearningCacheManager learningCacheManager) {
        this.learningCacheManager = learningCacheManager;
    }
    
    public String getAttrOther() {
        return learningCacheManager.getLearningConfig().getOtherAttributeValue();
    }

    /**
     * This sets the RWA for the specified offerId, also setting the number of times it presented and accepted
     * 
     * @param offerId
     * @param acceptProb
     * @param acceptCount
     * @param presentCount
     */
    @Override
    public void setOfferAcceptProb(long offerId, double acceptProb, long acceptCount, long presentCount) {

        // Only values above 1 are clamped; negative probabilities pass through unchanged.
        acceptProb = fixProbability(acceptProb);

        OfferEntity offer = data.get(offerId);
        if (offer == null) {
            offer = new OfferEntity(offerId);
            // Another thread may have inserted the same offer between the get and here; the entity
            // returned from the map is the one updated.
            offer = MiscellaneousUtils.putAndGetFromConcurrentMap(data, offerId, offer);
        }

        offer.setAcceptRwa(acceptProb);
        // Counts are added to any existing totals, so reading the same offer twice into one object
        // doubles its counts, while the RWA is overwritten.
        offer.addAcceptCount(acceptCount);
        offer.addPresentCount(presentCount);
    }

    /**
     * This sets up the direct PO and PNO values for the specified offerId, attributeName, and attributeValue
     * 
     * @param offerId
     * @param attributeName
     * @param attributeValue
     * @param acceptProb
     * @param rejectProb
     * @param acceptCount
     * @param presentCount
     * @param predictability
     */
    @Override
    public void setAttributeValues(long offerId, String attributeName, Object attributeValue, double acceptProb,
            double rejectProb, long acceptCount, long presentCount, int predictability) {

        OfferEntity offer = super.createEntityIfAbsent(data, offerId, attributeName, attributeValue);

        // Attribute names are lower-cased on write, so lookups must also use lower case to find
        // the same attribute.
        AttributeEntity attr = offer.getAttribute(attributeName.toLowerCase());

        attr.addPresentCount(presentCount);
        attr.addAcceptCount(acceptCount);
        attr.setPredictability(predictability);

        // The create call above is relied on to make both the attribute and the value exist, since
        // neither is checked for null.
        AttributeValueEntity attrValue = attr.getAttributeValue(attributeValue);

        acceptProb = fixProbability(acceptProb);
        rejectProb = fixProbability(rejectProb);

        attrValue.setAcceptRWA(acceptProb);
        attrValue.setRejectRWA(rejectProb);
        attrValue.addPresentCount(presentCount);
        attrValue.addAcceptCount(acceptCount);
    }

    /**
     * This method gets the number of times that this value was presented historically
     * 
     * @param offerId
     * @param attributeName
     * @param attributeValue
     * @return the historical present count
     */
    @Override
    public long getHistoricalPresentCount(long offerId, String attributeName, Object attributeValue) {
        return super.getAttributeValuePresentCount(data, offerId, attributeName, attributeValue);
    }
    
    /**
     * Get total present count for a specific attribute of an offer
     */
    @Override
    public long getHistoricalPresentCount(long offerId, String attributeName) {
        return super.getAttributePresentCount(data, offerId, attributeName);
    }

    /**
     * This method is called to get the Rwa(X) value
     */
    @Override
    public double getAcceptProb(long offerId) {
        // An unknown offer gives probability 0.
        double prob = 0;

        OfferEntity offerEntity = null;

        if ((offerEntity = data.get(offerId)) != null)
            prob = offerEntity.getAcceptRwa();

        return prob;
    }

    /**
     * This method gets the PO value for the given attribute
     */
    @Override
    public double getAttrProbGivenAccept(long offerId, String attributeName, Object valName) {
        double prob;

        // If the value is unknown for this offer, the PO falls back to the configured other
        // attribute, looked up with value 1; if that is missing too, the result is 0.0.
        AttributeValueEntity val = super.getAttributeValue(data, offerId, attributeName, valName);

        if (val != null)
            return val.getAcceptRWA();

        // In the case we don't have an attribute value for this offer, we will use
        // the configured "other" attribute for both the PO and PNO.
        String attrNameOther = getAttrOther();

        AttributeValueEntity other = super.getAttributeValue(data, offerId, attrNameOther, 1);

        prob = 0.0;
        if (other != null)
            prob = other.getAcceptRWA();

        return prob;
    }

    /**
     * This method gets the PNO value for the given attribute
     */
    @Override
    public double getAttrProbGivenReject(long offerId, String attributeName, Object valName) {
        double prob;

        // Uses the same fallback as the PO lookup, but returns the reject RWA.
        AttributeValueEntity val = super.getAttributeValue(data, offerId, attributeName, valName);

        if (val != null)
            return val.getRejectRWA();

        // In the case we don't have an attribute value for this offer, we will use
        // the configured "other" attribute for both the PO and PNO.
        String attrNameOther = getAttrOther();

        AttributeValueEntity other = super.getAttributeValue(data, offerId, attrNameOther, 1);

        prob = 0.0;
        if (other != null)
            prob = other.getRejectRWA();

        return prob;
    }

    /**
     * This method returns a list of all offers in the historical data.
     * 
     * @return the offers
     */
    @Override
    public List<OfferEntity> getOffers() {
        return super.getOffers(data);
    }

    /**
     * Here the name is not lower-cased, unlike setAttributeValues and setPredictivity, so the
     * caller must pass lower case to match. A missing offer or attribute gives 0.
     */
    @Override
    public int getPredictivity(long offerId, String attributeName) {

        int pred = 0;

        OfferEntity offerEntity = null;
        AttributeEntity attributeEntity = null;
        AttributeEntity attr = (offerEntity = data.get(offerId)) != null
                && (attributeEntity = offerEntity.getAttribute(attributeName)) != null ? attributeEntity : null;

        return (attr == null) ? pred : attr.getPredictability();
    }

    @Override
    public void setPredictivity(long offerId, String attributeName, int value) {
        // Only 0 or 1 are stored; any other value is silently ignored. An offer or attribute that
        // does not exist yet is not created.
        if (value != 0 && value != 1) {
            return;
        }

        attributeName = attributeName.toLowerCase();
        AttributeEntity attr = (data.get(offerId) != null && data.get(offerId).getAttribute(attributeName) != null) ? data.get(offerId).getAttribute(attributeName) : null;
        if (attr != null) {
            attr.setPredictability(value);
        }

    }

    @Override
    public long getHistoricalPresentCount(long offerId) {
        OfferEntity e = data.get(offerId);
        return e == null ? 0 : e.getPresentCount(); 
    }

    /**
     * It doesn't make sense to have probability more than 1
     * 
     * @param prob
     *            probability
     * @return same probability if it is less than 1 and 1 otherwise
     */
    private double fixProbability(double prob) {
        if (prob > 1) {
            return 1.0;
        }
        return prob;
    }

    @Override
    public OfferEntity getOfferEntity(long offerId) {
        return data.get(offerId);
    }

    @Override
    public AttributeEntity getAttributeEntity(OfferEntity offerEntity, String attributeName) {
        return (offerEntity != null) ? offerEntity.getAttribute(attributeName) : null;
    }

    @Override
    public AttributeValueEntity getAttributeValueEntity(AttributeEntity attributeEntity, Object attributeValue) {
        return (attributeEntity != null) ? attributeEntity.getAttributeValue(attributeValue) : null;
    }
}
