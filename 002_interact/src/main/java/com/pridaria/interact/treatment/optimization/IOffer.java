/*
 * Describes an offer as data that is read, with the ineligibility mark as its one value that can
 * be set, so implementations hold that mark as changeable state.
 */
package com.pridaria.interact.treatment.optimization;

import com.pridaria.interact.eventhandler.EventDefinition;

import java.util.Date;
import java.util.List;

/**
 * Offer object model for Interact.
 */
public interface IOffer {

    public IOfferCode getOfferCode();  
    public long getOfferId();  
    public String getOfferName();   
    public String getOfferDescription(); 
    public IOfferAttributes getOfferAttributes();
    public Date getCreateDate();
    public Date getUpdateDate();
    public int getEffectiveDateFlag();
    public int getExpirationDateFlag();
    public EventDefinition getSuppressionRule();
    public List<Long> getConstraintIDs();
    /**
     * The ineligibility mark is an int, not a boolean, and is read here and written by the setter
     * below.
     */
    public int getOfferMarkedAsIneligible();
    public void setOfferMarkedAsIneligible(int markAsIneligible);
}
