package com.pridaria.interact.api;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Offer implementation.
 */
public class OfferImpl implements Offer, Externalizable
{
    /**
     * Kept fixed so streams written earlier still match; the layout itself is set by writeExternal
     * and readExternal.
     */
    public static final long serialVersionUID = 2L;

    private String offerName;
    private String[] offerCode;
    private String description;
    private String treatmentCode;
    private NameValuePair[] additionalAttributes;
    /**
     * Defaults to 0 until setScore is called.
     */
    private int score;
    /**
     * Ids of the offer, and of the segment and zone it was recommended for. Set by the runtime for
     * its own use (simulation); they are not part of the serialized form.
     */
    private Long offerId;
    private Long segmentId;
    private Long zoneId;

    public OfferImpl()
    {
    }

    /**
     * Sets the description for this Offer.
     * 
     * @param description The description to set.
     */
    public void setDescription( String description )
    {
    	this.description = description;
    }

    /**
     * Gets the description for this Offer.
     * 
     * @return Returns the description.
     */
    public String getDescription()
    {
        return description;
    }

    /* (non-Javadoc)
     * @see com.pridaria.interact.api.Offer#getOfferCode()
     */
    public String[] getOfferCode()
    {
        // Returns the stored array itself, so changes made by the caller show up in this offer.
        return offerCode;
    }

    /**
     * Sets the offer code parts for this Offer.
     * 
     * @param offerCode The offer code to set.
     */
    public void setOfferCode( String[] offerCode )
    {
        this.offerCode = offerCode;
    }

    /**
     * Gets the name of this offer.
     * 
     * @return the offerName
     * @see #setOfferName(String)
     */
    public String getOfferName()
    {
        return offerName;
    }

    /**
     * Sets the name of this offer.
     * 
     * @param offerName the offerName to set
     * @see #getOfferName()
     */
    public void setOfferName( String offerName )
    {
        this.offerName = offerName;
    }

    /* (non-Javadoc)
     * @see com.pridaria.interact.api.Offer#getTreatmentCode()
     */
    public String getTreatmentCode()
    {
        return this.treatmentCode;
    }

    /**
     * Sets the treatment code for this Offer.
     * 
     * @param treatmentCode The treatment code to set.
     */
    public void setTreatmentCode( String treatmentCode )
    {
        this.treatmentCode = treatmentCode;
    }

    /* (non-Javadoc)
     * @see com.pridaria.interact.api.Offer#getAdditionalAttributes()
     */
    public NameValuePair[] getAdditionalAttributes()
    {
        return additionalAttributes;
    }

    /**
     * Sets the additional attributes for this Offer.
     * 
     * @param additionalAttributes The attributes to set.
     */
    public void setAdditionalAttributes( NameValuePair[] additionalAttributes )
    {
        this.additionalAttributes = additionalAttributes;
    }

    /* (non-Javadoc)
     * @see com.pridaria.interact.api.Offer#getScore()
     */
    public int getScore()
    {
        return score;
    }

    /**
     * Sets the score for this Offer.
     * 
     * @param score The score to set.
     */
    public void setScore( int score )
    {
        this.score = score;
    }

    /**
     * Gets the additional attribute with the given name, compared without regard to case.
     * 
     * @param name the attribute name
     * @return the attribute, or null if the offer has none of that name
     */
    public NameValuePair getAttribute( String name )
    {
        if (additionalAttributes != null)
        {
            for (NameValuePair nvp : additionalAttributes)
            {
                if (nvp != null && nvp.getName() != null && nvp.getName().equalsIgnoreCase( name ))
                {
                    return nvp;
                }
            }
        }
        return null;
    }

    public Long getOfferId()
    {
        return offerId;
    }

    public void setOfferId( Long offerId )
    {
        this.offerId = offerId;
    }

    public Long getSegmentId()
    {
        return segmentId;
    }

    public void setSegmentId( Long segmentId )
    {
        this.segmentId = segmentId;
    }

    public Long getZoneId()
    {
        return zoneId;
    }

    public void setZoneId( Long zoneId )
    {
        this.zoneId = zoneId;
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
    {
        // Must read fields in the same order writeExternal writes them; adding or reordering a
        // field means changing both methods together.
        offerName = (String) in.readObject();
        offerCode = (String[]) in.readObject();
        description = (String) in.readObject();
        treatmentCode = (String) in.readObject();
        additionalAttributes = (NameValuePair[]) in.readObject();
        score = in.readInt();
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal( ObjectOutput out ) throws IOException
    {
        // Arrays go through writeObject, so null arrays come back as null; the score is a
        // primitive written last.
        out.writeObject( offerName );
        out.writeObject( offerCode );
        out.writeObject( description );
        out.writeObject( treatmentCode );
        out.writeObject( additionalAttributes );
        out.writeInt( score );
    }
}
