package com.pridaria.interact.api;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OptionalDataException;

/**
 * Provides the <code>Externalizable</code> implementation of the 
 * <code>OfferList</code> interface.
 * <p>
 * This is public for reflection from serialization purposes.
 */
public class OfferListImpl implements OfferList, Externalizable {

    /**
     * Streams written with a different serialVersionUID fail to deserialize into this class, so
     * change it only when the stream format changes incompatibly.
     */
    public static final long serialVersionUID          = 2L;

    private Offer[] offers;
    private String defaultString;
    private String ipName;
    
    
    /* (non-Javadoc)
     * @see com.pridaria.interact.api.OfferList#getInteractionPointName()
     */
    public String getInteractionPointName() {
        return ipName;
    }
    
    /**
     * Set the name of the InteractionPoint.
     * @param ipName
     */
    public void setInteractionPointName(String ipName) {
        this.ipName = ipName;
    }

    /* (non-Javadoc)
     * @see com.pridaria.interact.api.OfferList#getDefaultString()
     */
    public String getDefaultString() {
        return defaultString;
    }
    
    /**
     * Sets the default String to be included in the OfferList.
     * 
     * @param defaultString The String to use.
     */
    public void setDefaultString(String defaultString) {
        this.defaultString = defaultString;
    }
        
     /* (non-Javadoc)
      * @see com.pridaria.interact.api.OfferList#getRecommendedOffers()
      */
    public Offer[] getRecommendedOffers() {
        return offers;
    }
    
    /**
     * Set the offers to represent this OfferList
     * @param offers
     */
    public void setRecommendedOffers(Offer[] offers) {
        this.offers = offers;
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
    	// Fields are read in the same order writeExternal writes them: offers, defaultString,
    	// ipName. Keep both methods in step.
    	offers = (Offer[])in.readObject();
        defaultString = (String)in.readObject();
        // If the stream ends right after defaultString, ipName stays null instead of failing the
        // whole read.
        try {
            ipName = (String)in.readObject();
        }
        catch ( OptionalDataException e ) {
            // Only end-of-data is tolerated. Primitive data where an object is expected is still
            // an error and is rethrown.
            if ( ! e.eof)
                throw e;
        }
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // The array and the strings are written as objects, so null values round-trip as null.
        out.writeObject( offers );
            out.writeObject(defaultString);
        out.writeObject(ipName);
    }
    
}
