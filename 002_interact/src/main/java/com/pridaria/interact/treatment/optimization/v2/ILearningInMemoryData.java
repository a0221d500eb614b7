/*
 * Contract for in-memory accept and contact/present counters, kept per offer id and per offer id
 * combined with an attribute name and value. It also gives access to the list of offers.
 */
package com.pridaria.interact.treatment.optimization.v2;

import com.pridaria.interact.treatment.optimization.impl.v2.OfferEntity;

import java.util.List;

public interface ILearningInMemoryData {
	
	//offer specific statistics
    public long getCurrentAcceptCount(long offerId, String attrName, Object attrValue);
    
    /**
     * The attribute value is a plain Object, so how values are matched is left to the
     * implementation.
     */
    public long getCurrentPresentCount(long offerId, String attrName, Object attrValue);
	
    //global statistics
    public long getCurrentAcceptCount(long offerId);
    
    public long getCurrentPresentCount(long offerId);
    
    public void addOfferAccept(long offerId);
    
    public void addOfferContact(long offerId);
    
    public void addAccept(long offerId, String attrName, Object attrValue);
    
    public void addContact(long offerId, String attrName, Object attrValue);
    
    public List<OfferEntity> getOffers();
}
